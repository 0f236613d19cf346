<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Java bean of a property (propertyName): one field per value item. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:param name="propertyName"/>
    <xsl:template match="/">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>.bean;

/** Property </xsl:text><xsl:value-of select="$propertyName"/><xsl:text> of </xsl:text><xsl:value-of select="$className"/><xsl:text> (generated). */
public class </xsl:text><xsl:value-of select="$propertyName"/><xsl:text> {
</xsl:text>
        <xsl:for-each select="/equipment-model/interface/*/*/*[@name = $propertyName]/*[contains(name(), 'item')]">
            <xsl:variable name="type"><xsl:call-template name="java-type"/></xsl:variable>
            <xsl:variable name="cap"><xsl:call-template name="capitalize"/></xsl:variable>
            <xsl:value-of select="concat('&#10;    private ', $type, ' ', @name, ';&#10;&#10;    public ', $type, ' get', $cap, '() {&#10;        return ', @name, ';&#10;    }&#10;&#10;    public void set', $cap, '(', $type, ' ', @name, ') {&#10;        this.', @name, ' = ', @name, ';&#10;    }&#10;')"/>
        </xsl:for-each>
        <xsl:text>}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
