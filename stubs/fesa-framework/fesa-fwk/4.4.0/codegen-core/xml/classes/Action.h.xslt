<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user header of a real-time or server action, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:param name="actionName"/>
    <xsl:template match="/">
        <xsl:text>#ifndef </xsl:text><xsl:value-of select="concat($className, &quot;_&quot;, $actionName)"/><xsl:text>_H_
#define </xsl:text><xsl:value-of select="concat($className, &quot;_&quot;, $actionName)"/><xsl:text>_H_

#include "GeneratedCode/Device.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

class </xsl:text><xsl:value-of select="$actionName"/><xsl:text> {
public:
    void execute(Device&amp; device);
};
}

#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
