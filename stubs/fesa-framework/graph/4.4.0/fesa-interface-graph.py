#!/usr/bin/env python3
# Stand-in for the FESA framework: draws the interface graph of a class design (the properties and their value
# items), with the options of fesa-graph.py beside it.
import os
import sys

script = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'fesa-graph.py')
os.execv(sys.executable, [sys.executable, script, '-i'] + sys.argv[1:])
