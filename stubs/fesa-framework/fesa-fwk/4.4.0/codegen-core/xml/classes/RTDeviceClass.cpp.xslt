<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user source of the real-time device class, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:template match="/">
        <xsl:text>#include "RTDeviceClass.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

void RTDeviceClass::specificInit()
{
    // initialisation of the real-time part
}
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
