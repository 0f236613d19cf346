<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated main of a deploy-unit executable (extension _R real-time, _S server, _M mixed). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="extension"/>
    <xsl:template match="/deploy-unit">
        <xsl:variable name="rt" select="$extension != '_S'"/>
        <xsl:variable name="server" select="$extension != '_R'"/>
        <xsl:text>// Generated code, do not edit
#include &lt;cstdio&gt;
#include "DeployUnitInfo.h"

void deployMode();
</xsl:text>
        <xsl:if test="$rt">void rtUserInit();&#10;</xsl:if>
        <xsl:if test="$server">void serverUserInit();&#10;</xsl:if>
        <xsl:text>
int main()
{
    deployMode();
</xsl:text>
        <xsl:if test="$rt">    rtUserInit();&#10;</xsl:if>
        <xsl:if test="$server">    serverUserInit();&#10;</xsl:if>
        <xsl:text>    std::printf("%s %s</xsl:text><xsl:value-of select="$extension"/><xsl:text>\n", DEPLOY_UNIT_NAME, DEPLOY_UNIT_VERSION);
</xsl:text>
        <xsl:for-each select="class">
            <xsl:text>    std::printf("  %s\n", fesaClassName_</xsl:text><xsl:value-of select="class-name"/><xsl:text>());&#10;</xsl:text>
        </xsl:for-each>
        <xsl:text>    return 0;
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
