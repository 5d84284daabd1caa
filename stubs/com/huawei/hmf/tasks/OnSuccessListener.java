// Stand-in for Huawei HMF's OnSuccessListener (com.huawei.hmf:tasks, Huawei's repository only): called with a task's result.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
