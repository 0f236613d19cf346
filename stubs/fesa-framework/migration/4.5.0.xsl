<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for the migration resources of the FESA framework: brings a FESA document of the previous version
     to 4.5.0. The documents of 4.5.0 keep the structure of 4.4.0, so every node is copied; the updater then sets the
     FESA version, the schema and the product versions. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
