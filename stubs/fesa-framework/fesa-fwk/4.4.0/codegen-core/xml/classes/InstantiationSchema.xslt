<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: instantiation schema of a class (the types of its part of an instance file),
     from its design, or from a deploy-unit and the design of its class className (path/src/className.design, path
     relative to the deploy-unit project or absolute). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="className"/>

    <xsl:template match="/equipment-model">
        <xsl:apply-templates select="." mode="schema"/>
    </xsl:template>
    <xsl:template match="/deploy-unit">
        <xsl:variable name="class" select="class[class-name = $className]"/>
        <!-- a relative path is relative to the deploy-unit project -->
        <xsl:variable name="up" select="substring('../', 1, 3 * not(starts-with($class/path, '/')))"/>
        <xsl:apply-templates select="document(concat($up, $class/path, '/src/', $className, '.design'), /)/equipment-model" mode="schema"/>
    </xsl:template>

    <xsl:template match="equipment-model" mode="schema">
        <xsl:variable name="c" select="information/class-name"/>
        <xsl:variable name="events" select="events/logical-events/logical-event"/>
        <xsd:schema>
            <xsd:complexType name="{$c}ClassType">
                <xsd:sequence>
                    <xsd:element name="rolling-buffer" minOccurs="0">
                        <xsd:complexType><xsd:attribute name="depth" type="xsd:positiveInteger" use="required"/></xsd:complexType>
                    </xsd:element>
                    <xsd:element name="events-mapping" type="{$c}EventsMappingType" minOccurs="0"/>
                    <xsd:element name="device-instance" type="{$c}DeviceInstanceType" maxOccurs="unbounded"/>
                    <xsd:element name="global-instance" type="{$c}GlobalInstanceType"/>
                    <xsd:element name="timing-domain-data" minOccurs="0" maxOccurs="unbounded">
                        <xsd:complexType>
                            <xsd:sequence>
                                <!-- the designs of this framework have no timing-domain fields -->
                                <xsd:element name="configuration"><xsd:complexType/></xsd:element>
                            </xsd:sequence>
                            <xsd:attribute name="name" type="TimingDomainNamesListType" use="required"/>
                        </xsd:complexType>
                    </xsd:element>
                </xsd:sequence>
            </xsd:complexType>
            <xsd:complexType name="{$c}PrioType">
                <xsd:sequence>
                    <xsd:element name="client-notification-threads" type="AnyContentType" minOccurs="0"/>
                    <xsd:element name="custom-event-sources" type="AnyContentType" minOccurs="0"/>
                    <xsd:element name="on-demand-event-sources" type="AnyContentType" minOccurs="0"/>
                </xsd:sequence>
            </xsd:complexType>
            <xsd:complexType name="{$c}EventsMappingType">
                <xsd:sequence>
                    <xsl:for-each select="$events">
                        <xsd:element name="{@name}" minOccurs="0">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsd:element name="event-configuration" minOccurs="0" maxOccurs="unbounded">
                                        <xsd:complexType>
                                            <xsd:sequence>
                                                <xsd:choice>
                                                    <xsl:if test="@type = 'timing' or @type = 'generic'"><xsd:element name="Timing" type="AnyContentType"/></xsl:if>
                                                    <xsl:if test="@type = 'timer' or @type = 'generic'"><xsd:element name="Timer" type="AnyContentType"/></xsl:if>
                                                    <xsl:if test="@type = 'on-demand' or @type = 'generic'"><xsd:element name="OnDemand" type="AnyContentType"/></xsl:if>
                                                    <xsl:if test="@type = 'custom' or @type = 'generic'"><xsd:element name="Custom" type="AnyContentType"/></xsl:if>
                                                    <xsl:if test="@type = 'on-subscription' or @type = 'generic'"><xsd:element name="OnSubscription" type="AnyContentType"/></xsl:if>
                                                </xsd:choice>
                                                <xsd:element name="forward-event" minOccurs="0" maxOccurs="unbounded">
                                                    <xsd:complexType>
                                                        <xsd:attribute name="event-class-name" type="xsd:string" use="required"/>
                                                        <xsd:attribute name="event-configuration" type="xsd:string" use="required"/>
                                                    </xsd:complexType>
                                                </xsd:element>
                                            </xsd:sequence>
                                            <xsd:attribute name="name" type="xsd:string" use="required"/>
                                        </xsd:complexType>
                                    </xsd:element>
                                    <xsd:element name="unused-event-configuration" type="NamedInstanceType"/>
                                </xsd:sequence>
                                <xsd:attribute name="idref" type="xsd:string"/>
                            </xsd:complexType>
                        </xsd:element>
                    </xsl:for-each>
                </xsd:sequence>
            </xsd:complexType>
            <xsd:complexType name="{$c}DeviceEventsMappingType">
                <xsd:sequence>
                    <xsl:for-each select="$events">
                        <xsd:element name="{@name}" minOccurs="0">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsd:element name="event-configuration-ref" type="NamedInstanceType"/>
                                </xsd:sequence>
                            </xsd:complexType>
                        </xsd:element>
                    </xsl:for-each>
                </xsd:sequence>
            </xsd:complexType>
            <xsl:apply-templates select="data/device-data" mode="instance">
                <xsl:with-param name="type" select="concat($c, 'DeviceInstanceType')"/>
                <xsl:with-param name="events" select="concat($c, 'DeviceEventsMappingType')"/>
            </xsl:apply-templates>
            <xsl:apply-templates select="data/global-data" mode="instance">
                <xsl:with-param name="type" select="concat($c, 'GlobalInstanceType')"/>
            </xsl:apply-templates>
            <xsl:if test="not(data/global-data)">
                <xsd:complexType name="{$c}GlobalInstanceType">
                    <xsd:sequence>
                        <xsd:element name="configuration">
                            <xsd:complexType>
                                <xsd:sequence>
                                    <xsd:element name="timingDomain" type="TimingDomainFieldType"/>
                                    <xsd:element name="accelerator" type="BaseFieldType"/>
                                </xsd:sequence>
                            </xsd:complexType>
                        </xsd:element>
                    </xsd:sequence>
                    <xsd:attributeGroup ref="InstanceAttributes"/>
                </xsd:complexType>
            </xsl:if>
        </xsd:schema>
    </xsl:template>

    <!-- device or global instance: base configuration fields, then the fields of the design -->
    <xsl:template match="device-data|global-data" mode="instance">
        <xsl:param name="type"/>
        <xsl:param name="events"/>
        <xsd:complexType name="{$type}">
            <xsd:sequence>
                <xsd:element name="configuration">
                    <xsd:complexType>
                        <xsd:sequence>
                            <xsd:element name="timingDomain" type="TimingDomainFieldType"/>
                            <xsd:element name="accelerator" type="BaseFieldType"/>
                            <xsl:if test="self::device-data">
                                <xsd:element name="acceleratorZone" type="BaseFieldType"/>
                                <xsd:element name="mainMuxCriterion" type="BaseFieldType"/>
                                <xsd:element name="description" type="BaseFieldType"/>
                            </xsl:if>
                            <xsl:apply-templates select="configuration/hw-address/*|configuration/*[contains(name(), 'field')]" mode="field"/>
                        </xsd:sequence>
                    </xsd:complexType>
                </xsd:element>
                <xsl:for-each select="setting|acquisition">
                    <xsd:element name="{name()}" minOccurs="0">
                        <xsd:complexType>
                            <xsd:sequence>
                                <xsl:apply-templates select="*" mode="field"><xsl:with-param name="min" select="0"/></xsl:apply-templates>
                            </xsd:sequence>
                        </xsd:complexType>
                    </xsd:element>
                </xsl:for-each>
                <xsl:if test="$events">
                    <xsd:element name="events-mapping" type="{$events}" minOccurs="0"/>
                </xsl:if>
            </xsd:sequence>
            <xsd:attributeGroup ref="InstanceAttributes"/>
        </xsd:complexType>
    </xsl:template>

    <xsl:template match="*" mode="field">
        <xsl:param name="min" select="1"/>
        <xsd:element name="{@name}" minOccurs="{$min}">
            <xsd:complexType>
                <xsd:sequence>
                    <xsl:if test="array|custom-type-array|builtin-type-array">
                        <xsd:element name="dim" type="DimensionType" minOccurs="0"/>
                    </xsl:if>
                    <xsl:if test="array2D|custom-type-array2D">
                        <xsd:element name="dim1" type="DimensionType" minOccurs="0"/>
                        <xsd:element name="dim2" type="DimensionType" minOccurs="0"/>
                    </xsl:if>
                    <xsl:if test="function-list">
                        <xsd:element name="number-of-functions" type="DimensionType" minOccurs="0"/>
                    </xsl:if>
                    <xsl:if test="function|function-list">
                        <xsd:element name="number-of-points" type="DimensionType" minOccurs="0"/>
                    </xsl:if>
                    <xsd:element name="value" type="xsd:string"/>
                </xsd:sequence>
                <xsd:attribute name="idref" type="xsd:string"/>
            </xsd:complexType>
        </xsd:element>
    </xsl:template>
</xsl:stylesheet>
