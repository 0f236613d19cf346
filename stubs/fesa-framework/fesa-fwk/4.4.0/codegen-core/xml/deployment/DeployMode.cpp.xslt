<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated threading mode of a deploy-unit executable (extension _R, _S or _M). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="extension"/>
    <xsl:template match="/">
        <xsl:text>// Generated code, do not edit
#include &lt;cstdio&gt;

void deployMode()
{
    std::printf("threading mode: %s\n", "</xsl:text>
        <xsl:choose>
            <xsl:when test="$extension = '_R'">real-time</xsl:when>
            <xsl:when test="$extension = '_S'">server</xsl:when>
            <xsl:otherwise>mixed</xsl:otherwise>
        </xsl:choose>
        <xsl:text>");
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
