<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user header shared by the real-time and server parts of a class, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:template match="/">
        <xsl:text>// Definitions shared by the real-time and server parts of </xsl:text><xsl:value-of select="$className"/><xsl:text>
#ifndef COMMON_DEFINITIONS_H_
#define COMMON_DEFINITIONS_H_

#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
