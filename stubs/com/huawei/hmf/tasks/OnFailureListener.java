// Stand-in for Huawei HMF's OnFailureListener (com.huawei.hmf:tasks, Huawei's repository only): called with the exception a task failed with.
package com.huawei.hmf.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
