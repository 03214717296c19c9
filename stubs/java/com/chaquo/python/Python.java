// Stand-in for Chaquopy's Python, which embeds an interpreter in the app's process. Chaquopy's own
// interpreter is native Android code that cannot load on this JVM, so this one embeds the
// machine's python3 instead: start runs one python3 process for the app's process, and every
// module, attribute and call the app asks for is carried out in it, each request on a thread of
// its own there, so a call made while another still runs (app.run) is answered. The process ends
// when this one does.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    public abstract static class Platform {
    }

    // Runs each request line on a thread, answers with the id of the object it gives (None gives
    // null) or its str(); the protocol uses fd 1, the program's own prints go to stderr.
    private static final String SERVER = String.join("\n",
        "import importlib, json, os, sys, threading, traceback",
        "out = os.fdopen(os.dup(1), 'w')",
        "os.dup2(2, 1)",
        "sys.stdout = sys.stderr",
        "objects, lock = {}, threading.Lock()",
        "def keep(value):",
        "    if value is None: return None",
        "    with lock:",
        "        objects[len(objects) + 1] = value",
        "        return len(objects)",
        "def value(arg): return objects[arg['ref']] if isinstance(arg, dict) else arg",
        "def handle(request):",
        "    try:",
        "        op, target = request['op'], objects.get(request.get('target'))",
        "        if op == 'module': answer = {'ref': keep(importlib.import_module(request['name']))}",
        "        elif op == 'get': answer = {'ref': keep(getattr(target, request['name']))}",
        "        elif op == 'call':",
        "            result = getattr(target, request['name'])(*map(value, request['args']))",
        "            answer = {'ref': keep(result)}",
        "        else: answer = {'str': str(target)}",
        "    except BaseException:",
        "        answer = {'error': traceback.format_exc()}",
        "    answer['id'] = request['id']",
        "    with lock:",
        "        out.write(json.dumps(answer) + '\\n')",
        "        out.flush()",
        "for line in sys.stdin:",
        "    threading.Thread(target=handle, args=(json.loads(line),), daemon=True).start()");

    private static Python instance;

    private final Process process;
    private final Writer requests;
    private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private Python() throws IOException {
        process = new ProcessBuilder("python3", "-u", "-c", SERVER)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        requests = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readAnswers, "python-answers");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized void start(Platform platform) {
        if (isStarted()) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start python3", e);
        }
    }

    public static synchronized boolean isStarted() {
        return instance != null && instance.process.isAlive();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return object(ask(request("op", "module", "name", name)));
    }

    private void readAnswers() {
        try (BufferedReader answers = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = answers.readLine()) != null; ) {
                JSONObject answer = new JSONObject(line);
                CompletableFuture<JSONObject> call = waiting.remove(answer.getInt("id"));
                if (call != null) call.complete(answer);
            }
        } catch (IOException | JSONException e) {
            // The process is gone; the calls still waiting fail below.
        }
        IllegalStateException gone = new IllegalStateException("python3 has ended");
        waiting.values().forEach(call -> call.completeExceptionally(gone));
    }

    JSONObject ask(JSONObject request) {
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> call = new CompletableFuture<>();
        waiting.put(id, call);
        try {
            synchronized (requests) {
                requests.write(request.put("id", id) + "\n");
                requests.flush();
            }
            if (!process.isAlive()) call.completeExceptionally(new IllegalStateException("python3 has ended"));
            JSONObject answer = call.join();
            if (answer.has("error")) throw new RuntimeException(answer.optString("error"));
            return answer;
        } catch (IOException | JSONException e) {
            waiting.remove(id);
            throw new IllegalStateException(e);
        }
    }

    PyObject object(JSONObject answer) {
        return answer.isNull("ref") ? null : new PyObject(this, answer.optInt("ref"));
    }

    static Object argument(Object value) {
        return value instanceof PyObject ? request("ref", ((PyObject) value).ref) : value;
    }

    static JSONObject request(Object... pairs) {
        try {
            JSONObject request = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) request.put((String) pairs[i], pairs[i + 1]);
            return request;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
