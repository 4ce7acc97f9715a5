#!/bin/sh
# Applies context.patch, beside this script, to the context.py of the pyspark that python3 imports
# (pyspark/context.py, else pyspark/core/context.py), so that it attaches to the JVM's SparkContext.
set -e
dir=$(python3 -c 'import os, pyspark; print(os.path.dirname(pyspark.__file__))')
context=$dir/context.py
grep -q 'JavaSparkContext(jconf)' "$context" || context=$dir/core/context.py
patch --forward "$context" "$(dirname "$0")/context.patch"
