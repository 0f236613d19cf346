<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated source with the identification of a class, linked into its library. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="FESA_VERSION"/>
    <xsl:template match="/equipment-model/information">
        <xsl:text>// Generated code, do not edit
#include "GeneratedCode/Device.h"

const char* fesaClassName_</xsl:text><xsl:value-of select="class-name"/><xsl:text>()
{
    static </xsl:text><xsl:value-of select="class-name"/><xsl:text>::Device device;
    return "</xsl:text><xsl:value-of select="concat(class-name, ' ', class-major-version, '.', class-minor-version, '.', class-tiny-version, ' (FESA ', $FESA_VERSION, ')')"/><xsl:text>";
}
</xsl:text>
    </xsl:template>
    <xsl:template match="text()"/>
</xsl:stylesheet>
