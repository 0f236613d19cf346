<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Java constants of a bit enum (bitmapName). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:param name="bitmapName"/>
    <xsl:template match="/">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>.bitmaps;

/** Bit enum </xsl:text><xsl:value-of select="$bitmapName"/><xsl:text> (generated). */
public final class </xsl:text><xsl:value-of select="$bitmapName"/><xsl:text> {
</xsl:text>
        <xsl:for-each select="/equipment-model/custom-types/*[@name = $bitmapName]/item">
            <xsl:value-of select="concat('    public static final long ', @symbol, ' = ', @value, 'L;&#10;')"/>
        </xsl:for-each>
        <xsl:text>
    private </xsl:text><xsl:value-of select="$bitmapName"/><xsl:text>() {
    }
}
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
