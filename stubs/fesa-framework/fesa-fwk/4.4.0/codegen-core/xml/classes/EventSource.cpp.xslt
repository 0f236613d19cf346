<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user source of a custom event source, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:param name="eventSourceName"/>
    <xsl:template match="/">
        <xsl:text>#include "</xsl:text><xsl:value-of select="$eventSourceName"/><xsl:text>.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

void </xsl:text><xsl:value-of select="$eventSourceName"/><xsl:text>::connect()
{
    // connection to the source of the events
}

</xsl:text><xsl:value-of select="concat($eventSourceName, &quot;::Event &quot;, $eventSourceName, &quot;::wait()&quot;)"/><xsl:text>
{
    // blocks until the next event
    return Event();
}
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
