// Stand-in for Play Core's tasks (not served): hands a gms Task's result on to the main thread.
package com.google.android.play.core.tasks;

public class Task<ResultT> {

    private final com.google.android.gms.tasks.Task<ResultT> task;

    public Task(com.google.android.gms.tasks.Task<ResultT> task) {
        this.task = task;
    }

    /**
     * In this stub, failures reach no listener, unlike Play Core's Task.
     */
    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener::onSuccess);
        return this;
    }
}
