<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated header with the custom types (constants, enums, bit enums, structs) of a class. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="CppTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:template match="/equipment-model">
        <xsl:variable name="c" select="information/class-name"/>
        <xsl:text>// Generated code, do not edit
#ifndef </xsl:text><xsl:value-of select="$c"/><xsl:text>_TYPE_DEFINITION_H_
#define </xsl:text><xsl:value-of select="$c"/><xsl:text>_TYPE_DEFINITION_H_

#include &lt;stdint.h&gt;
#include &lt;vector&gt;

namespace </xsl:text><xsl:value-of select="$c"/><xsl:text> {
</xsl:text>
        <xsl:for-each select="custom-types/constant">
            <xsl:choose>
                <xsl:when test="@type = 'string'">const char* const <xsl:value-of select="@name"/> = "<xsl:value-of select="@value"/>";</xsl:when>
                <xsl:otherwise>const <xsl:value-of select="@type"/><xsl:text> </xsl:text><xsl:value-of select="@name"/> = <xsl:value-of select="@value"/>;</xsl:otherwise>
            </xsl:choose>
            <xsl:text>&#10;</xsl:text>
        </xsl:for-each>
        <xsl:for-each select="custom-types/enum|custom-types/state-enum">
            <xsl:text>enum class </xsl:text><xsl:value-of select="@name"/><xsl:text> {</xsl:text>
            <xsl:for-each select="*">
                <xsl:if test="position() &gt; 1">,</xsl:if>
                <xsl:text> </xsl:text><xsl:value-of select="@symbol"/>
                <xsl:if test="@value"> = <xsl:value-of select="@value"/></xsl:if>
            </xsl:for-each>
            <xsl:text> };&#10;</xsl:text>
        </xsl:for-each>
        <xsl:for-each select="custom-types/bit-enum-16bits|custom-types/bit-enum-32bits">
            <xsl:variable name="type"><xsl:choose><xsl:when test="contains(name(), '16')">uint16_t</xsl:when><xsl:otherwise>uint32_t</xsl:otherwise></xsl:choose></xsl:variable>
            <xsl:text>typedef </xsl:text><xsl:value-of select="$type"/><xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:text>;&#10;</xsl:text>
            <xsl:for-each select="item">
                <xsl:text>const </xsl:text><xsl:value-of select="$type"/><xsl:text> </xsl:text><xsl:value-of select="../@name"/>_<xsl:value-of select="@symbol"/> = <xsl:value-of select="@value"/><xsl:text>;&#10;</xsl:text>
            </xsl:for-each>
        </xsl:for-each>
        <xsl:for-each select="custom-types/struct">
            <xsl:text>struct </xsl:text><xsl:value-of select="@name"/><xsl:text> {&#10;</xsl:text>
            <xsl:for-each select="struct-item">
                <xsl:text>    </xsl:text><xsl:call-template name="cpp-type"/><xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:text>;&#10;</xsl:text>
            </xsl:for-each>
            <xsl:text>};&#10;</xsl:text>
        </xsl:for-each>
        <xsl:text>}

#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
