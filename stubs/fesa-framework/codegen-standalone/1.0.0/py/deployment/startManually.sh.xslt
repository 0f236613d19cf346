<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: standalone start script of a deploy-unit, started from its test folder with the executable and the FEC as arguments. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/deploy-unit">
        <xsl:text>#!/bin/sh
# Starts deploy-unit </xsl:text><xsl:value-of select="information/deploy-unit-name"/><xsl:text> by hand: startManually.sh _R|_S|_M FEC [options]
cd "$(dirname "$0")" || exit 1
exec ../../build/bin/x86_64/</xsl:text><xsl:value-of select="information/deploy-unit-name"/><xsl:text>$1 -fec "$2" -instance "$2/DeviceData_</xsl:text><xsl:value-of select="information/deploy-unit-name"/><xsl:text>.instance"
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
