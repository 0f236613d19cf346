<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: generated header with the device and global device data of a class. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="CppTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:template match="/equipment-model">
        <xsl:variable name="c" select="information/class-name"/>
        <xsl:text>// Generated code, do not edit
#ifndef </xsl:text><xsl:value-of select="$c"/><xsl:text>_DEVICE_H_
#define </xsl:text><xsl:value-of select="$c"/><xsl:text>_DEVICE_H_

#include &lt;string&gt;
#include "GeneratedCode/TypeDefinition.h"

namespace </xsl:text><xsl:value-of select="$c"/><xsl:text> {

struct Device {
    std::string name;
</xsl:text>
        <xsl:apply-templates select="data/device-data//*[contains(name(), 'field')]"/>
        <xsl:text>};

struct GlobalDevice {
    std::string name;
</xsl:text>
        <xsl:apply-templates select="data/global-data//*[contains(name(), 'field')]"/>
        <xsl:text>};
}

#endif
</xsl:text>
    </xsl:template>
    <xsl:template match="*">
        <xsl:text>    </xsl:text><xsl:call-template name="cpp-type"/><xsl:text> </xsl:text><xsl:value-of select="@name"/><xsl:text>;&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
