<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: script starting a deploy-unit executable by hand on a FEC, from its test folder (renamed startManually_<DU><EXECUTABLE>.sh). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="DU_NAME"/>
    <xsl:param name="EXECUTABLE"/>
    <xsl:param name="CPU"/>
    <xsl:param name="fec-name"/>
    <xsl:param name="FESA_VERSION"/>
    <xsl:param name="DU_STATE"/>
    <xsl:template match="/">
        <xsl:text>#!/bin/sh
# Starts </xsl:text><xsl:value-of select="concat($DU_NAME, $EXECUTABLE, ' (', $DU_STATE, ', FESA ', $FESA_VERSION, ') on ', $fec-name)"/><xsl:text>
cd "$(dirname "$0")" || exit 1
exec ../../../build/bin/</xsl:text><xsl:value-of select="concat($CPU, '/', $DU_NAME, $EXECUTABLE)"/><xsl:text> -fec </xsl:text><xsl:value-of select="$fec-name"/><xsl:text> -instance DeviceData_</xsl:text><xsl:value-of select="$DU_NAME"/><xsl:text>.instance "$@"
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
