<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Java enum of a custom enum (enumName). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:param name="enumName"/>
    <xsl:template match="/">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>.enums;

/** Enum </xsl:text><xsl:value-of select="$enumName"/><xsl:text> (generated). */
public enum </xsl:text><xsl:value-of select="$enumName"/><xsl:text> {
</xsl:text>
        <xsl:for-each select="/equipment-model/custom-types/*[@name = $enumName]/*">
            <xsl:value-of select="concat('    ', @symbol)"/>
            <xsl:if test="position() != last()">,</xsl:if>
            <xsl:text>&#10;</xsl:text>
        </xsl:for-each>
        <xsl:text>}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
