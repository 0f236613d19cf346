<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: subset of a class: its design under the name of the subset, keeping only the properties (and value items) the subset lists; a subset listing no property keeps them all. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="SUBSET_NAME"/>
    <xsl:variable name="subset" select="/equipment-model/interface/subset-interfaces/subset[@name = $SUBSET_NAME]"/>
    <xsl:template match="/equipment-model/information/class-name">
        <class-name><xsl:value-of select="$SUBSET_NAME"/></class-name>
    </xsl:template>
    <xsl:template match="subset-interfaces"/>
    <xsl:template match="interface/*/*/*">
        <xsl:variable name="property" select="$subset/property[@property-name-ref = current()/@name]"/>
        <xsl:if test="$property or not($subset/property)">
            <xsl:copy>
                <xsl:copy-of select="@*"/>
                <xsl:apply-templates select="node()[not(contains(name(), 'item') and $property/items/value-item and not(@name = $property/items/value-item/@value-item-name-ref))]"/>
            </xsl:copy>
        </xsl:if>
    </xsl:template>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
