<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: root Java class of the beans of a class: its name and version. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:template match="/equipment-model/information">
        <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

/** Java beans of FESA class </xsl:text><xsl:value-of select="$className"/><xsl:text> (generated). */
public final class </xsl:text><xsl:value-of select="$className"/><xsl:text> {

    public static final String CLASS_NAME = "</xsl:text><xsl:value-of select="$className"/><xsl:text>";

    public static final String CLASS_VERSION = "</xsl:text><xsl:value-of select="concat(class-major-version, '.', class-minor-version, '.', class-tiny-version)"/><xsl:text>";

    private </xsl:text><xsl:value-of select="$className"/><xsl:text>() {
    }
}
</xsl:text>
    </xsl:template>
    <xsl:template match="text()"/>
</xsl:stylesheet>
