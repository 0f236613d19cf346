<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Java device model of a class: its properties. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:template match="/">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>.dm.impl;

/** Device model of </xsl:text><xsl:value-of select="$className"/><xsl:text> (generated). */
public class </xsl:text><xsl:value-of select="$className"/><xsl:text>DeviceModelImpl {

    public String[] getPropertyNames() {
        return new String[] {</xsl:text>
        <xsl:for-each select="/equipment-model/interface/*/*/*[@name]">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:value-of select="concat(' &quot;', @name, '&quot;')"/>
        </xsl:for-each>
        <xsl:text> };
    }
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
