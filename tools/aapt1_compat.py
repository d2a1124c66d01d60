#!/usr/bin/env python3
"""Make library res/ dirs (written for aapt2) acceptable to Debian's aapt (v1).

Usage: aapt1_compat.py APP_RES LIB_RES...   (priority order: app first, then libraries)
Only the LIB_RES dirs are rewritten (they are exploded copies under target/).

Fixes:
  1. <id name="x"/> (aapt2 shorthand)          -> <item type="id" name="x"/>
  2. <attr name="android:x" format="..."/>     -> <attr name="android:x"/>
     (aapt1: 'Attribute "android:x" has already been defined')
  3. an attr defined by several libraries (ActionBarSherlock vs appcompat/material):
     aapt1 rejects any redefinition that has enum/flag values or a different format
     ('already defined with incompatible format'). Keep the first definition, widen its
     format to the union of all formats, turn later ones into plain references <attr name="x"/>
     (inside <declare-styleable>) or drop them (top level, where <attr name="x"/> would itself
     be a definition of format 'any').
  4. forward references '@id/x' in layouts etc. (aapt2 resolves them, aapt1 does not) -> '@+id/x'.
"""
import glob
import os
import re
import sys

ATTR_RE = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
NAME_RE = re.compile(r'\bname\s*=\s*"([^"]+)"')
FORMAT_RE = re.compile(r'\s*\bformat\s*=\s*"([^"]*)"')
VALUES_RE = re.compile(r'<(enum|flag)\b')
ID_RE = re.compile(r'<id\b([^>]*?)/>')
STYLEABLE_RE = re.compile(r'<declare-styleable\b.*?</declare-styleable>', re.S)
AT_ID_RE = re.compile(r'"@id/')


def values_files(res):
    return sorted(glob.glob(os.path.join(res, 'values*', '*.xml')))


def parse(m):
    """-> (name, formats, is_definition) for one <attr> match."""
    attrs, body = m.group(1), m.group(3) or ''
    n = NAME_RE.search(attrs)
    f = FORMAT_RE.search(attrs)
    fmts = set(x.strip() for x in f.group(1).split('|') if x.strip()) if f else set()
    return (n.group(1) if n else None), fmts, bool(fmts or VALUES_RE.search(body))


def main(app_res, lib_res):
    winner, formats = {}, {}   # attr name -> file of first definition / union of formats
    for res in [app_res] + lib_res:
        for path in values_files(res):
            text = open(path, encoding='utf-8').read()
            for m in ATTR_RE.finditer(text):
                name, fmts, is_def = parse(m)
                if name and is_def and not name.startswith('android:'):
                    winner.setdefault(name, path)
                    formats.setdefault(name, set()).update(fmts)

    changed = 0
    for res in lib_res:
        for path in values_files(res):
            orig = open(path, encoding='utf-8').read()
            text = ID_RE.sub(r'<item type="id"\1/>', orig)
            kept = set()
            spans = [(s.start(), s.end()) for s in STYLEABLE_RE.finditer(text)]

            def in_styleable(pos):
                return any(a <= pos < b for a, b in spans)

            def fix(m):
                name, fmts, is_def = parse(m)
                if not name:
                    return m.group(0)
                if name.startswith('android:'):
                    return '<attr name="%s"/>' % name if fmts else m.group(0)
                if not is_def:
                    return m.group(0)
                if winner[name] != path or name in kept:     # duplicate definition
                    return '<attr name="%s"/>' % name if in_styleable(m.start()) else ''
                kept.add(name)
                union = formats[name]
                if fmts and union != fmts:
                    attrs = m.group(1)
                    new = FORMAT_RE.sub(' format="%s"' % '|'.join(sorted(union)), attrs, count=1)
                    return m.group(0).replace(attrs, new, 1)
                return m.group(0)

            text = ATTR_RE.sub(fix, text)
            if text != orig:
                open(path, 'w', encoding='utf-8').write(text)
                changed += 1
    for res in lib_res:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            if os.path.basename(os.path.dirname(path)).startswith('values'):
                continue
            orig = open(path, encoding='utf-8').read()
            text = AT_ID_RE.sub('"@+id/', orig)
            if text != orig:
                open(path, 'w', encoding='utf-8').write(text)
                changed += 1
    print('aapt1_compat: rewrote %d library res file(s)' % changed)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2:])
