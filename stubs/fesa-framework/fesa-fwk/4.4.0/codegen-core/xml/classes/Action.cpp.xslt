<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user source of a real-time or server action, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:param name="actionName"/>
    <xsl:template match="/">
        <xsl:text>#include "</xsl:text><xsl:value-of select="$actionName"/><xsl:text>.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

void </xsl:text><xsl:value-of select="concat($actionName, &quot;::execute&quot;)"/><xsl:text>(Device&amp; device)
{
    // code of the action
}
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
