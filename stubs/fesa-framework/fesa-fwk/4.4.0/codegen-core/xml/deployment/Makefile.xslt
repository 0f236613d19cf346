<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Makefile of a deploy-unit project; builds build/bin/$(CPU)/<deploy-unit>_{R,S,M}, one per generated main, linked with the libraries of its classes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/deploy-unit">
        <xsl:variable name="du" select="information/deploy-unit-name"/>
        <xsl:text># Generated for deploy-unit </xsl:text><xsl:value-of select="$du"/><xsl:text>: make [all|clean|check_and_create_release_basefolder] [CPU=x86_64]
DU := </xsl:text><xsl:value-of select="$du"/><xsl:text>
CPU ?= x86_64
CXX ?= g++
CXXFLAGS ?= -O2 -Wall
GEN := generated/cpp/$(DU)/GeneratedCode
CLASS_LIBS :=</xsl:text>
        <xsl:for-each select="class">
            <xsl:value-of select="concat(' ', path, '/build/lib/$(CPU)/libfesa-class-', class-name, '.a')"/>
        </xsl:for-each>
        <xsl:text>
BINS := $(patsubst $(GEN)/main%.cpp,build/bin/$(CPU)/$(DU)%,$(wildcard $(GEN)/main_*.cpp))

all: $(BINS)

build/bin/$(CPU)/$(DU)%: $(GEN)/main%.cpp $(GEN)/DeployMode/DeployMode%.cpp $(CLASS_LIBS)
&#9;mkdir -p $(dir $@)
&#9;$(CXX) $(CXXFLAGS) -I$(GEN) -o $@ $(GEN)/main$*.cpp $(GEN)/DeployMode/DeployMode$*.cpp $(wildcard src/$(DU)/*/*DeployUnit$*.cpp) $(CLASS_LIBS)

clean:
&#9;rm -rf build

# the release needs its base folder, and the right to write there
RELEASE_BASEFOLDER ?= /common/export/fesa/local/$(DU)
check_and_create_release_basefolder:
&#9;mkdir -p $(RELEASE_BASEFOLDER)
&#9;test -w $(RELEASE_BASEFOLDER)

.PHONY: all clean check_and_create_release_basefolder
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
