<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: scheduling view of a class: each scheduling unit with its real-time action and its logical event. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:template match="/equipment-model">
        <scheduling-view class="{information/class-name}">
            <xsl:for-each select="scheduling-units/scheduling-unit">
                <xsl:variable name="event" select="logical-event-ref/@logical-event-name-ref"/>
                <scheduling-unit name="{@name}" rt-action="{rt-action-ref/@rt-action-name-ref}" logical-event="{$event}"
                        event-type="{/equipment-model/events/logical-events/logical-event[@name = $event]/@type}"/>
            </xsl:for-each>
        </scheduling-view>
    </xsl:template>
</xsl:stylesheet>
