<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the FESA framework: Makefile of a class project; builds build/lib/$(CPU)/libfesa-class-<class>.a with make and g++. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:template match="/">
        <xsl:variable name="c" select="/equipment-model/information/class-name"/>
        <xsl:text># Generated for class </xsl:text><xsl:value-of select="$c"/><xsl:text>: make [all|clean|check_and_create_release_basefolder] [CPU=x86_64]
CLASS := </xsl:text><xsl:value-of select="$c"/><xsl:text>
CPU ?= x86_64
CXX ?= g++
CXXFLAGS ?= -O2 -Wall
LIB := build/lib/$(CPU)/libfesa-class-$(CLASS).a
SRCS := $(wildcard generated/cpp/$(CLASS)/GeneratedCode/*.cpp src/$(CLASS)/Common/*.cpp src/$(CLASS)/RealTime/*.cpp src/$(CLASS)/Server/*.cpp)
OBJS := $(patsubst %.cpp,build/obj/$(CPU)/%.o,$(SRCS))

all: $(LIB)

$(LIB): $(OBJS)
&#9;mkdir -p $(dir $@)
&#9;$(AR) rcs $@ $^

build/obj/$(CPU)/%.o: %.cpp
&#9;mkdir -p $(dir $@)
&#9;$(CXX) $(CXXFLAGS) -Igenerated/cpp/$(CLASS) -Isrc/$(CLASS) -c $&lt; -o $@

clean:
&#9;rm -rf build

# the release needs its base folder, and the right to write there
RELEASE_BASEFOLDER ?= /common/export/fesa/fesa-equipment/$(CLASS)
check_and_create_release_basefolder:
&#9;mkdir -p $(RELEASE_BASEFOLDER)
&#9;test -w $(RELEASE_BASEFOLDER)

.PHONY: all clean check_and_create_release_basefolder
</xsl:text>
    </xsl:template>
</xsl:stylesheet>
