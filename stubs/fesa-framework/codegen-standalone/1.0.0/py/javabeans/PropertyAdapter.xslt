<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: adapter of a property (propertyName) bean to the name/value map of the property. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:param name="propertyName"/>
    <xsl:template match="/">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>.adapters;

import java.util.LinkedHashMap;
import java.util.Map;

import </xsl:text><xsl:value-of select="concat($package, '.bean.', $propertyName)"/><xsl:text>;

/** Adapter of property </xsl:text><xsl:value-of select="$propertyName"/><xsl:text> (generated). */
public class </xsl:text><xsl:value-of select="$propertyName"/><xsl:text>Adapter {

    public static final String PROPERTY_NAME = "</xsl:text><xsl:value-of select="$propertyName"/><xsl:text>";

    public Map&lt;String, Object&gt; toMap(</xsl:text><xsl:value-of select="$propertyName"/><xsl:text> bean) {
        Map&lt;String, Object&gt; values = new LinkedHashMap&lt;String, Object&gt;();
</xsl:text>
        <xsl:for-each select="/equipment-model/interface/*/*/*[@name = $propertyName]/*[contains(name(), 'item')]">
            <xsl:variable name="cap"><xsl:call-template name="capitalize"/></xsl:variable>
            <xsl:value-of select="concat('        values.put(&quot;', @name, '&quot;, bean.get', $cap, '());&#10;')"/>
        </xsl:for-each>
        <xsl:text>        return values;
    }
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
