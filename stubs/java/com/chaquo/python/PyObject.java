// Stand-in for Chaquopy's PyObject: a Python object that lives in the python3 process Python
// started; attributes, calls and str() are carried out there.
package com.chaquo.python;

import org.json.JSONArray;

public class PyObject {
    private final Python python;
    final int ref;

    PyObject(Python python, int ref) {
        this.python = python;
        this.ref = ref;
    }

    public PyObject get(Object key) {
        return python.object(python.ask(Python.request("op", "get", "target", ref, "name", key)));
    }

    public PyObject callAttr(String name, Object... args) {
        JSONArray values = new JSONArray();
        for (Object arg : args) values.put(Python.argument(arg));
        return python.object(python.ask(Python.request("op", "call", "target", ref, "name", name, "args", values)));
    }

    @Override
    public String toString() {
        return python.ask(Python.request("op", "str", "target", ref)).optString("str");
    }
}
