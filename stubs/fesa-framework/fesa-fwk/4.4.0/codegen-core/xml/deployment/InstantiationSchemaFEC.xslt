<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: instantiation schema of a FEC (fec-name-InstantiationSchemaFEC.xsd), from the FEC
     timing file: the deploy-unit schema with the timing domains that the FEC receives. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="DU_NAME"/>
    <xsl:param name="fec-name"/>
    <xsl:template match="/">
        <xsd:schema>
            <xsd:include schemaLocation="{$DU_NAME}-InstantiationSchema.xsd"/>
            <xsd:annotation><xsd:documentation>FEC <xsl:value-of select="$fec-name"/></xsd:documentation></xsd:annotation>
            <xsd:simpleType name="TimingDomainNamesListType">
                <xsd:restriction base="xsd:string">
                    <xsl:if test="not(//timing-domain[@name = 'NONE'])">
                        <xsd:enumeration value="NONE"/>
                    </xsl:if>
                    <xsl:for-each select="//timing-domain">
                        <xsd:enumeration value="{@name}"/>
                    </xsl:for-each>
                </xsd:restriction>
            </xsd:simpleType>
        </xsd:schema>
    </xsl:template>
</xsl:stylesheet>
