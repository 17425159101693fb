#!/usr/bin/env python3
"""Build step: makes the SQLite database file UserDatabaseAndroid.sql (the asset UserDatabaseHelper
copies on first start) from the schema text.  Usage: make_db.py SCHEMA.sql OUT.sql"""
import os
import sqlite3
import sys

schema, out = sys.argv[1], sys.argv[2]
tmp = out + ".tmp"
if os.path.exists(tmp):
    os.remove(tmp)
con = sqlite3.connect(tmp)
with open(schema, encoding="utf-8") as f:
    con.executescript(f.read())
con.commit()
version = con.execute("PRAGMA user_version").fetchone()[0]
con.close()
if version != 41:
    sys.exit("schema must set PRAGMA user_version = 41, got %d" % version)
os.makedirs(os.path.dirname(out) or ".", exist_ok=True)
os.replace(tmp, out)
