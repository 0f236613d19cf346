<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: timing file of a FEC (src/test/<FEC>/<FEC>Timing.xml), created from its deploy-unit: the FEC name, its timing network (to be filled in) and the timing domains of the device configuration. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="fec-name"/>
    <xsl:variable name="configuration" select="document('../../../../../../config/device-configuration.xml')/device-configuration"/>
    <xsl:template match="/deploy-unit">
        <fec-timing>
            <fec-name><xsl:value-of select="$fec-name"/></fec-name>
            <timing-network>NONE</timing-network>
            <deploy-unit-name><xsl:value-of select="information/deploy-unit-name"/></deploy-unit-name>
            <timing-domains>
                <xsl:for-each select="$configuration/timing-domain">
                    <timing-domain name="{@name}"/>
                </xsl:for-each>
            </timing-domains>
        </fec-timing>
    </xsl:template>
</xsl:stylesheet>
