<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: user header of the real-time device class, created once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="className"/>
    <xsl:template match="/">
        <xsl:text>#ifndef </xsl:text><xsl:value-of select="$className"/><xsl:text>_RT_DEVICE_CLASS_H_
#define </xsl:text><xsl:value-of select="$className"/><xsl:text>_RT_DEVICE_CLASS_H_

#include "GeneratedCode/Device.h"

namespace </xsl:text><xsl:value-of select="$className"/><xsl:text> {

class RTDeviceClass {
public:
    void specificInit();
};
}

#endif
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
