#!/usr/bin/env python3
# Stand-in for the FESA framework: draws the graph of a class design with Graphviz dot.
# usage: fesa-graph.py [-f FORMAT] [-e EXTRA] [-o OUTPUT] [-r] [-i] DESIGN
#   default: properties -> server actions, events -> scheduling units -> rt actions, actions -> fields;
#   -i: the interface only (properties -> value items); -r: left to right; -e: a file of dot statements to add;
#   the output defaults to <class-name>-<major>.<minor>.<tiny>.<FORMAT> in the current directory.
import argparse
import subprocess
import xml.etree.ElementTree as ET

parser = argparse.ArgumentParser()
parser.add_argument('-f', dest='fmt', default='png')
parser.add_argument('-e', dest='extra')
parser.add_argument('-o', dest='output')
parser.add_argument('-r', dest='lr', action='store_true')
parser.add_argument('-i', dest='interface', action='store_true')
parser.add_argument('design')
args = parser.parse_args()

root = ET.parse(args.design).getroot()
info = root.find('information')
name = info.findtext('class-name')
version = '.'.join(info.findtext('class-%s-version' % v) for v in ('major', 'minor', 'tiny'))
lines = ['digraph "%s" {' % name, '  label="%s %s";' % (name, version)]
if args.lr:
    lines.append('  rankdir=LR;')


def node(key, label, shape):
    lines.append('  "%s" [label="%s", shape=%s];' % (key, label, shape))


def edge(a, b):
    lines.append('  "%s" -> "%s";' % (a, b))


for prop in root.findall('interface/device-interface/*/*') + root.findall('interface/global-interface/*/*'):
    p = 'property:' + prop.get('name')
    node(p, prop.get('name'), 'box')
    if args.interface:
        for item in prop.findall('value-item'):
            node(p + '/' + item.get('name'), item.get('name'), 'ellipse')
            edge(p, p + '/' + item.get('name'))
    else:
        for ref in prop.findall('*/server-action-ref'):
            edge(p, 'action:' + ref.get('server-action-name-ref'))
if not args.interface:
    for action in root.findall('actions/*'):
        a = 'action:' + action.get('name')
        node(a, action.get('name'), 'ellipse')
        for ref in action.findall('data-field-ref'):
            edge(a, 'field:' + ref.get('field-name-ref'))
    for field in root.findall('data/*/*/*'):
        if field.get('name'):
            node('field:' + field.get('name'), field.get('name'), 'note')
    for event in root.findall('events/logical-events/logical-event'):
        node('event:' + event.get('name'), event.get('name'), 'diamond')
    for unit in root.findall('scheduling-units/scheduling-unit'):
        u = 'unit:' + unit.get('name')
        node(u, unit.get('name'), 'hexagon')
        for ref in unit.findall('logical-event-ref'):
            edge('event:' + ref.get('logical-event-name-ref'), u)
        for ref in unit.findall('rt-action-ref'):
            edge(u, 'action:' + ref.get('rt-action-name-ref'))
if args.extra:
    with open(args.extra) as extra:
        lines.append(extra.read())
lines.append('}')

output = args.output or '%s-%s.%s' % (name, version, args.fmt)
subprocess.run(['dot', '-T' + args.fmt, '-o', output], input='\n'.join(lines), text=True, check=True)
