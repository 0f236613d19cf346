<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: C++ type of a field, value item or struct item (included by the class code stylesheets). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template name="cpp-type">
        <xsl:variable name="t" select="scalar|array|array2D|custom-type-scalar|custom-type-array|custom-type-array2D|builtin-type-scalar|builtin-type-array|function|function-list"/>
        <xsl:variable name="base">
            <xsl:choose>
                <xsl:when test="$t/@type"><xsl:value-of select="$t/@type"/></xsl:when>
                <xsl:when test="starts-with(name($t), 'custom')"><xsl:value-of select="$t/@data-type-name-ref"/></xsl:when>
                <xsl:when test="starts-with(name($t), 'function')">double</xsl:when>
                <xsl:otherwise>int32_t</xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:choose>
            <xsl:when test="contains(name($t), 'array2D') or name($t) = 'function-list'">std::vector&lt;std::vector&lt;<xsl:value-of select="$base"/>&gt; &gt;</xsl:when>
            <xsl:when test="contains(name($t), 'array') or name($t) = 'function'">std::vector&lt;<xsl:value-of select="$base"/>&gt;</xsl:when>
            <xsl:otherwise><xsl:value-of select="$base"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
