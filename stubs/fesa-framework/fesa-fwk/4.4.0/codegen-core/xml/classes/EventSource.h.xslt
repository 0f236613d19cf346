<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user header of a custom event source (the element given as parameter context), created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:param name="eventSourceName"/>
    <xsl:param name="context"/>
    <xsl:template match="/">
        <xsl:text>#ifndef </xsl:text><xsl:value-of select="concat($className, &quot;_&quot;, $eventSourceName)"/><xsl:text>_H_
#define </xsl:text><xsl:value-of select="concat($className, &quot;_&quot;, $eventSourceName)"/><xsl:text>_H_

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

class </xsl:text><xsl:value-of select="$eventSourceName"/><xsl:text> {
public:
    enum Event {</xsl:text>
        <xsl:for-each select="$context/custom-event">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:value-of select="concat(&quot; &quot;, @name)"/>
        </xsl:for-each>
        <xsl:text> };
    void connect();
    Event wait();
};
}

#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
