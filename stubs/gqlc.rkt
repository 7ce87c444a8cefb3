#!/usr/bin/env python3
"""STAND-IN for gqlc.rkt, the translator from the GMQL language to Pig Latin: an outside program
that can't be had here. It knows only this much of the language, one statement a line:

    VAR = SELECT() DS;                   all samples of dataset DS
    VAR = SELECT(attr == 'value') DS;    the samples whose metadata hold that pair
    MATERIALIZE VAR;

Command lines:
    gqlc.rkt -u USER -o OUT.pig -s JOBID [-l] SCRIPT.gmql
        reads DS from the user's repository, under $GMQL_HOME/data/ with -l and under
        $GMQL_HDFS_REPO without; the results go to the user's results/JOBID/
    gqlc.rkt --o OUT.pig SCRIPT.gql
        the user is $USER and the results go to results/<name>/ beside the script

It writes OUT.pig, which stores VAR_exp (lines "id,chr,start,stop,strand,(field,...)", chr without
"chr", start 0-based, ordered by sample id) and VAR_meta (lines "id<TAB>attribute<TAB>value") for
each materialized VAR, and OUT.pig.schema with one schema named VAR carrying the fields of DS.
"""
import argparse
import getpass
import glob
import os
import re
import sys
import xml.etree.ElementTree as ET

NS = 'http://genomic.elet.polimi.it/entities'
SELECT = re.compile(r"^(\w+)\s*=\s*SELECT\s*\(\s*(?:([\w.]+)\s*==\s*'([^']*)')?\s*\)\s*(\w+)$", re.I)
MATERIALIZE = re.compile(r'^MATERIALIZE\s+(\w+)$', re.I)
GTF_COLUMNS = ('source', 'feature', 'score', 'frame')


def fail(message):
    sys.stderr.write('gqlc: ' + message + '\n')
    sys.exit(1)


def pig_string(text):
    return "'" + text.replace('\\', '\\\\').replace("'", "\\'") + "'"


def read_schema(path):
    if not os.path.isfile(path):
        fail('no schema at ' + path)
    schema = ET.parse(path).getroot().find('{%s}gmqlSchema' % NS)
    return [(f.text.strip(), (f.get('type') or 'STRING')) for f in schema.findall('{%s}field' % NS)]


def read_dataset(user_dir, name):
    folder = os.path.join(user_dir, 'regions', name)
    if not os.path.isdir(folder):
        fail('dataset %s not found in %s' % (name, user_dir))
    samples = []
    for path in sorted(glob.glob(os.path.join(folder, '*.gtf'))):
        sample_id = os.path.basename(path)[:-len('.gtf')].rsplit('_', 1)[-1]
        if not sample_id.isdigit():
            fail('sample %s is not named NAME_<id>.gtf' % path)
        samples.append((int(sample_id), path))
    return samples, read_schema(os.path.join(user_dir, 'schema', name + '.schema'))


def field_expression(name):
    if name in GTF_COLUMNS:
        value = name
    else:
        value = "REGEX_EXTRACT(attributes, %s, 1)" % pig_string('(?:^|; *)' + re.escape(name.replace('.', '_')) + ' "([^"]*)"')
    return "REPLACE(%s, ',', '___')" % value


def union(pig, alias, parts):
    pig.append('%s = %s;' % (alias, parts[0]) if len(parts) == 1 else '%s = UNION %s;' % (alias, ', '.join(parts)))


def translate_select(pig, var, attr, value, samples, fields, results):
    kept = [name for name, kind in fields if kind.lower() != 'strand']
    regions, metas = [], []
    for k, (sample_id, path) in enumerate(samples):
        pig.append("%s_r%d = LOAD %s USING PigStorage('\\t') AS (chr:chararray, source:chararray, feature:chararray, "
                   "start:long, stop:long, score:chararray, strand:chararray, frame:chararray, attributes:chararray);"
                   % (var, k, pig_string(path)))
        columns = ['%dL AS id' % sample_id, "REPLACE(chr, '^chr', '') AS chr", 'start - 1 AS start', 'stop', 'strand']
        if kept:
            columns.append('TOTUPLE(%s) AS fields' % ', '.join(field_expression(name) for name in kept))
        pig.append('%s_e%d = FOREACH (FILTER %s_r%d BY start IS NOT NULL) GENERATE %s;'
                   % (var, k, var, k, ', '.join(columns)))
        regions.append('%s_e%d' % (var, k))
        pig.append("%s_m%d = LOAD %s USING PigStorage('\\t') AS (attr:chararray, value:chararray);"
                   % (var, k, pig_string(path + '.meta')))
        pig.append('%s_n%d = FOREACH %s_m%d GENERATE %dL AS id, attr, value;' % (var, k, var, k, sample_id))
        metas.append('%s_n%d' % (var, k))
    union(pig, var + '_all_exp', regions)
    union(pig, var + '_all_meta', metas)
    exp, meta = var + '_all_exp', var + '_all_meta'
    if attr is not None:
        pig.append('%s_ids = DISTINCT (FOREACH (FILTER %s BY attr == %s AND value == %s) GENERATE id AS sid);'
                   % (var, meta, pig_string(attr), pig_string(value)))
        width = 6 if kept else 5
        pig.append('%s_sel_exp = FOREACH (JOIN %s BY id, %s_ids BY sid) GENERATE %s;'
                   % (var, exp, var, ', '.join('$%d' % i for i in range(width))))
        pig.append('%s_sel_meta = FOREACH (JOIN %s BY id, %s_ids BY sid) GENERATE $0, $1, $2;' % (var, meta, var))
        exp, meta = var + '_sel_exp', var + '_sel_meta'
    pig.append('%s_exp = ORDER %s BY id, chr, start, stop;' % (var, exp))
    pig.append("STORE %s_exp INTO %s USING PigStorage(',');" % (var, pig_string(results + '/' + var + '_exp')))
    pig.append("STORE %s INTO %s USING PigStorage('\\t');" % (meta, pig_string(results + '/' + var + '_meta')))


def write_schemas(path, schemas):
    ET.register_namespace('', NS)
    root = ET.Element('{%s}gmqlSchemaCollection' % NS, name='GLOBAL_SCHEMAS')
    for var, fields in schemas:
        schema = ET.SubElement(root, '{%s}gmqlSchema' % NS, name=var, type='gtf')
        for name, kind in fields:
            ET.SubElement(schema, '{%s}field' % NS, type=kind).text = name
    ET.ElementTree(root).write(path, xml_declaration=True, encoding='UTF-8')


def main():
    parser = argparse.ArgumentParser(description='GMQL to Pig Latin (stand-in)')
    parser.add_argument('-o', '--o', dest='out', required=True)
    parser.add_argument('-u', dest='user')
    parser.add_argument('-s', dest='job')
    parser.add_argument('-l', dest='local', action='store_true')
    parser.add_argument('script')
    args = parser.parse_args()

    user = args.user or os.environ.get('USER') or getpass.getuser()
    if args.local:
        repo = os.environ.get('GMQL_HOME', '/home/gql_repository') + '/data/'
    else:
        repo = os.environ.get('GMQL_HDFS_REPO', '/user/gql_repository/data/')
    user_dir = os.path.join(repo, user)
    if args.job:
        results = os.path.join(user_dir, 'results', args.job)
    else:
        name = os.path.basename(args.script)[:-4]
        results = os.path.join(os.path.dirname(os.path.abspath(args.script)), 'results', name)

    try:
        with open(args.script) as f:
            text = f.read()
    except OSError as ex:
        fail('cannot read %s: %s' % (args.script, ex.strerror))

    selects, schemas, pig = {}, [], []
    for number, line in enumerate(text.splitlines(), 1):
        statement = line.split('#', 1)[0].strip().rstrip(';').strip()
        if not statement:
            continue
        select, materialize = SELECT.match(statement), MATERIALIZE.match(statement)
        if select:
            selects[select.group(1)] = select.groups()[1:]
        elif materialize and materialize.group(1) in selects:
            var = materialize.group(1)
            attr, value, dataset = selects[var]
            samples, fields = read_dataset(user_dir, dataset)
            if not samples:
                fail('dataset %s has no samples' % dataset)
            translate_select(pig, var, attr, value, samples, fields, results)
            schemas.append((var, fields))
        elif materialize:
            fail('line %d: %s is not defined' % (number, materialize.group(1)))
        else:
            fail('line %d: cannot read "%s"' % (number, line.strip()))
    if not schemas:
        fail('nothing to MATERIALIZE in ' + args.script)

    os.makedirs(os.path.dirname(os.path.abspath(args.out)), exist_ok=True)
    with open(args.out, 'w') as f:
        f.write('\n'.join(pig) + '\n')
    write_schemas(args.out + '.schema', schemas)


if __name__ == '__main__':
    main()
