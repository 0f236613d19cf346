<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user source of the server device class, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:template match="/">
        <xsl:text>#include "ServerDeviceClass.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

void ServerDeviceClass::specificInit()
{
    // initialisation of the server part
}
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
