"""Stand-in for the kernel scheduler's integration with the app: await_run reads the run log the
scheduler keeps, one JSON object a line in $COW_DATA_DIR/scheduler/runs.jsonl with run_id, task_id,
started (epoch seconds), status, error and output.
"""
import json
import os
import time

UNFINISHED = ("queued", "running")


def _finished_run(task_id, since):
    path = os.path.join(os.environ["COW_DATA_DIR"], "scheduler", "runs.jsonl")
    try:
        with open(path, encoding="utf-8") as log:
            runs = [json.loads(line) for line in log if line.strip()]
    except FileNotFoundError:
        return None
    found = [run for run in runs if run.get("task_id") == task_id and run.get("started", 0) >= since
             and run.get("status") not in UNFINISHED]
    return found[-1] if found else None


def await_run(task_id, since, timeout_s):
    """The newest finished run of task_id started at or after since, waiting up to timeout_s
    seconds for one; {} when none came in time."""
    deadline = time.time() + timeout_s
    run = _finished_run(task_id, since)
    while run is None and time.time() < deadline:
        time.sleep(0.2)
        run = _finished_run(task_id, since)
    if run is None:
        return {}
    return {"run_id": run.get("run_id", ""), "status": run.get("status", ""),
            "error": run.get("error") or "", "output_preview": run.get("output") or ""}
