<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: properties of the bean project of a class, read by FesaBeanBuild. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="JavaTypes.xslt"/>
    <xsl:output method="text"/>
    <xsl:template match="/equipment-model/information">
        <xsl:value-of select="concat('name=', $className, '&#10;version=', class-major-version, '.', class-minor-version, '.', class-tiny-version, '&#10;package=', $package, '&#10;')"/>
    </xsl:template>
    <xsl:template match="text()"/>
</xsl:stylesheet>
