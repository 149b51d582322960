<?xml version="1.0" encoding="UTF-8"?>
<!-- The exporter's Flexiondoc as the categorizer's document: each property an element of its name, each paragraph a p -->
<xsl:transform version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fld="urn:contentaccess:flexiondoc">
  <xsl:template match="/">
    <scc>
      <xsl:for-each select="//fld:property">
        <xsl:element name="{@name}"><xsl:value-of select="@value"/></xsl:element>
      </xsl:for-each>
      <xsl:for-each select="//fld:para">
        <p><xsl:value-of select="."/></p>
      </xsl:for-each>
    </scc>
  </xsl:template>
</xsl:transform>
