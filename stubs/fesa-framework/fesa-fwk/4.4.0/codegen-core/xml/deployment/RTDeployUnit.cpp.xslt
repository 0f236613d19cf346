<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user source of the real-time part of a deploy-unit executable, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/deploy-unit">
        <xsl:text>// Customisation of the real-time part of deploy-unit </xsl:text><xsl:value-of select="information/deploy-unit-name"/><xsl:text>

void rtUserInit()
{
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
