<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: names and Java types shared by the bean stylesheets. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="className" select="/equipment-model/information/class-name"/>
    <xsl:variable name="package" select="concat('cern.fesa.japc.', translate($className, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'))"/>
    <xsl:template name="capitalize">
        <xsl:param name="name" select="@name"/>
        <xsl:value-of select="concat(translate(substring($name, 1, 1), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'), substring($name, 2))"/>
    </xsl:template>
    <!-- Java type of a value item -->
    <xsl:template name="java-type">
        <xsl:variable name="t" select="scalar|array|array2D|custom-type-scalar|custom-type-array|custom-type-array2D|builtin-type-scalar|builtin-type-array|function|function-list"/>
        <xsl:variable name="ref" select="/equipment-model/custom-types/*[@name = $t/@data-type-name-ref]"/>
        <xsl:choose>
            <xsl:when test="$t/@type = 'bool'">boolean</xsl:when>
            <xsl:when test="$t/@type = 'char'">char</xsl:when>
            <xsl:when test="$t/@type = 'int8_t'">byte</xsl:when>
            <xsl:when test="$t/@type = 'int16_t' or $t/@type = 'uint8_t'">short</xsl:when>
            <xsl:when test="$t/@type = 'int32_t' or $t/@type = 'uint16_t'">int</xsl:when>
            <xsl:when test="$t/@type = 'float'">float</xsl:when>
            <xsl:when test="$t/@type = 'double' or starts-with(name($t), 'function')">double</xsl:when>
            <xsl:when test="$ref[self::enum or self::state-enum]"><xsl:value-of select="concat($package, '.enums.', $ref/@name)"/></xsl:when>
            <xsl:otherwise>long</xsl:otherwise>
        </xsl:choose>
        <xsl:if test="contains(name($t), 'array') or starts-with(name($t), 'function')">[]</xsl:if>
        <xsl:if test="contains(name($t), 'array2D') or name($t) = 'function-list'">[]</xsl:if>
    </xsl:template>
</xsl:stylesheet>
