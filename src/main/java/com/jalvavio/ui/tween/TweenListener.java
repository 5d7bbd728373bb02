/*
 * Callbacks a Tween makes on start, on each running update and on completion.
 */
package com.jalvavio.ui.tween;

import com.jalvavio.scene.widget.Widget;

public interface TweenListener {

    void onStart(Widget widget);

    void onProgress(float time);

    void onComplete();
}
