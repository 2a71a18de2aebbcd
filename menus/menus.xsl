<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a menu file into an HTML page listing its commands -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/da_menu">
    <html>
      <head><title><xsl:value-of select="menu_title"/></title></head>
      <body>
        <h1><xsl:value-of select="menu_title"/></h1>
        <table border="1">
          <tr><th>Command</th><th>Title</th><th>Description</th><th>Category</th><th>Prompt</th><th>Unix</th><th>Windows</th></tr>
          <xsl:for-each select="command">
            <tr>
              <td><xsl:value-of select="command_menu"/></td>
              <td><xsl:value-of select="command_title"/></td>
              <td><xsl:value-of select="command_descr"/></td>
              <td><xsl:value-of select="category_id"/></td>
              <td><xsl:value-of select="prompt_text"/></td>
              <td><xsl:value-of select="unix_cmd"/></td>
              <td><xsl:value-of select="windows_cmd"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
