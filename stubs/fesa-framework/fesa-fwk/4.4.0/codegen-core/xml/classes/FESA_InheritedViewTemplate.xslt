<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: inherited view of a class: its design, with the custom types, properties, fields, actions, events and scheduling units of the class it inherits from (the released design under INHERITED_PATH) put in front of its own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="INHERITED_PATH"/>
    <xsl:variable name="parentName" select="/equipment-model/relationship/inheritance/class-name"/>
    <xsl:template match="custom-types|actions|scheduling-units|setting|acquisition|configuration|sources|logical-events">
        <xsl:variable name="here" select="."/>
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:if test="$INHERITED_PATH and $parentName">
                <xsl:copy-of select="document(concat('file:', $INHERITED_PATH, '/', $parentName, '.design'))//*[name() = name($here) and name(..) = name($here/..) and name(../..) = name($here/../..)]/*"/>
            </xsl:if>
            <xsl:apply-templates/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>
</xsl:stylesheet>
