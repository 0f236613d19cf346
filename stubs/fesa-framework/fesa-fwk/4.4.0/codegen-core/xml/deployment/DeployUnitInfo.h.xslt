<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated header of a deploy-unit: its name, version and classes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="DU_VERSION"/>
    <xsl:template match="/deploy-unit">
        <xsl:text>// Generated code, do not edit
#ifndef DEPLOY_UNIT_INFO_H_
#define DEPLOY_UNIT_INFO_H_

#define DEPLOY_UNIT_NAME "</xsl:text><xsl:value-of select="information/deploy-unit-name"/><xsl:text>"
#define DEPLOY_UNIT_VERSION "</xsl:text><xsl:value-of select="$DU_VERSION"/><xsl:text>"

</xsl:text>
        <xsl:for-each select="class">
            <xsl:text>const char* fesaClassName_</xsl:text><xsl:value-of select="class-name"/><xsl:text>();&#10;</xsl:text>
        </xsl:for-each>
        <xsl:text>
#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
