<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: HTML documentation of a class, from its documentation (.xmldoc) and its design (FesaClassDesign). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" indent="yes"/>
    <xsl:param name="className"/>
    <xsl:param name="FesaClassDesign"/>
    <xsl:variable name="design" select="document(concat('file:', $FesaClassDesign))/equipment-model"/>
    <xsl:template match="/">
        <html>
            <head><title><xsl:value-of select="$className"/></title></head>
            <body>
                <h1><xsl:value-of select="$className"/></h1>
                <p><xsl:value-of select="$design/information/description"/></p>
                <p><xsl:value-of select="/*/description"/></p>
                <p>Version <xsl:value-of select="concat($design/information/class-major-version, '.', $design/information/class-minor-version, '.', $design/information/class-tiny-version)"/>,
                    FESA <xsl:value-of select="$design/information/fesa-version"/></p>
                <h2>Properties</h2>
                <table border="1">
                    <tr><th>Property</th><th>Kind</th><th>Value items</th><th>Description</th></tr>
                    <xsl:for-each select="$design/interface/*/*/*[@name]">
                        <tr>
                            <td><a name="{@name}"><xsl:value-of select="@name"/></a></td>
                            <td><xsl:value-of select="name()"/></td>
                            <td><xsl:for-each select="*[contains(name(), 'item')]"><xsl:value-of select="@name"/><xsl:text> </xsl:text></xsl:for-each></td>
                            <td><xsl:value-of select="description"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
                <h2>Fields</h2>
                <ul>
                    <xsl:for-each select="$design/data//*[contains(name(), 'field')]">
                        <li><xsl:value-of select="concat(@name, ' (', name(..), ')')"/></li>
                    </xsl:for-each>
                </ul>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
