<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: instantiation schema of a deploy-unit: the instance file's root, the types shared
     by its classes, and the schemas of its classes (className-InstantiationSchema.xsd, beside it). The FEC schema that
     includes it adds TimingDomainNamesListType. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="DU_VERSION"/>
    <xsl:param name="FESA_VERSION"/>
    <xsl:template match="/deploy-unit">
        <xsd:schema>
            <xsl:for-each select="class">
                <xsd:include schemaLocation="{class-name}-InstantiationSchema.xsd"/>
            </xsl:for-each>
            <xsd:element name="instantiation-unit">
                <xsd:complexType>
                    <xsd:sequence>
                        <xsd:element name="information">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsd:element name="deploy-unit-name" type="xsd:string"/>
                                    <xsd:element name="deploy-unit-version" type="xsd:string" default="{$DU_VERSION}"/>
                                    <xsd:element name="fec-name" type="xsd:string"/>
                                    <xsd:element name="server-name" type="xsd:string"/>
                                    <xsd:element name="timestamp" type="xsd:string"/>
                                    <xsd:element name="fesa-version" type="xsd:string" default="{$FESA_VERSION}"/>
                                </xsd:sequence>
                            </xsd:complexType>
                        </xsd:element>
                        <xsd:element name="prio-management">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsd:element name="classes">
                                        <xsd:complexType>
                                            <xsd:sequence>
                                                <xsl:for-each select="class">
                                                    <xsd:element name="{class-name}" type="{class-name}PrioType"/>
                                                </xsl:for-each>
                                            </xsd:sequence>
                                        </xsd:complexType>
                                    </xsd:element>
                                    <xsd:element name="deploy-unit" type="AnyContentType" minOccurs="0"/>
                                </xsd:sequence>
                            </xsd:complexType>
                        </xsd:element>
                        <xsd:element name="classes">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsl:for-each select="class">
                                        <xsd:element name="{class-name}" type="{class-name}ClassType"/>
                                    </xsl:for-each>
                                </xsd:sequence>
                            </xsd:complexType>
                        </xsd:element>
                    </xsd:sequence>
                </xsd:complexType>
            </xsd:element>
            <xsd:complexType name="AnyContentType">
                <xsd:sequence>
                    <xsd:any processContents="skip" minOccurs="0" maxOccurs="unbounded"/>
                </xsd:sequence>
                <xsd:anyAttribute processContents="skip"/>
            </xsd:complexType>
            <xsd:complexType name="NamedInstanceType">
                <xsd:attribute name="name" type="xsd:string" use="required"/>
            </xsd:complexType>
            <xsd:complexType name="BaseFieldType">
                <xsd:attribute name="value" type="xsd:string" use="required"/>
                <xsd:anyAttribute processContents="skip"/>
            </xsd:complexType>
            <xsd:complexType name="TimingDomainFieldType">
                <xsd:attribute name="value" type="TimingDomainNamesListType" use="required"/>
                <xsd:anyAttribute processContents="skip"/>
            </xsd:complexType>
            <xsd:complexType name="DimensionType">
                <xsd:attribute name="value" type="xsd:positiveInteger"/>
                <xsd:attribute name="config-field-name-ref" type="xsd:string"/>
                <xsd:attribute name="global-config-field-name-ref" type="xsd:string"/>
            </xsd:complexType>
            <xsd:attributeGroup name="InstanceAttributes">
                <xsd:attribute name="name" type="xsd:string" use="required"/>
                <xsd:attribute name="ID" type="xsd:nonNegativeInteger"/>
                <xsd:attribute name="state">
                    <xsd:simpleType>
                        <xsd:restriction base="xsd:string">
                            <xsd:enumeration value="development"/>
                            <xsd:enumeration value="operational"/>
                            <xsd:enumeration value="expert"/>
                            <xsd:enumeration value="obsolete"/>
                        </xsd:restriction>
                    </xsd:simpleType>
                </xsd:attribute>
            </xsd:attributeGroup>
        </xsd:schema>
    </xsl:template>
</xsl:stylesheet>
