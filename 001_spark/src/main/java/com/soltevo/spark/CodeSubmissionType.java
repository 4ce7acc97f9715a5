/*
 * Names the kinds of work a submission can carry.
 */
package com.soltevo.spark;

public enum CodeSubmissionType {
    PYTHON, PYTHON_BASE64, PYTHON_FILE, JAVA, R, SQL, COMMAND, RAY, GIT, NOTEBOOK, SERVICE, COST, APP
}
