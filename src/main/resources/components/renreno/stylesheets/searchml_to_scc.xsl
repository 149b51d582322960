<?xml version="1.0" encoding="UTF-8"?>
<!-- The exporter's SearchML as the categorizer's document: each property an element of its name, each paragraph a p -->
<xsl:transform version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:sml="urn:contentaccess:searchml">
  <xsl:template match="/">
    <scc>
      <xsl:for-each select="//sml:prop">
        <xsl:element name="{@name}"><xsl:value-of select="."/></xsl:element>
      </xsl:for-each>
      <xsl:for-each select="//sml:p">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </scc>
  </xsl:template>
</xsl:transform>
