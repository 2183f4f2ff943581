/*
 * Runs one of many timed jobs, chosen by the integer type passed at construction, against the
 * shared canvas from MainMidlet.instance and the static state in AppState and Config. run()
 * switches on that type. Most cases do their work and return, some cancel their own TimerTask, and
 * a few build and schedule further instances: type 4 schedules type 5, type 9 starts type 19
 * probes through AppState.runLater and waits on AppState.lock, and type 36 schedules type 13.
 * Cases 25 and 30 leave the switch through break and go on to the form title update that follows
 * it. Static helpers load delta-coded JPEG tables, decode images and copy streams while reporting
 * progress.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Callers set the public fields a type needs after construction and before scheduling, as cases 4,
 * 9 and 36 do with form, urlIndex and slot.
 */
public final class ScheduledTask extends TimerTask
{
    /**
     * The canvas is captured once here, so every later run uses the instance that existed at
     * construction.
     */
    public ScheduledTask(int type)
    {
        canvas = MainMidlet.instance;

        taskType = type;

        if (taskType == 20)
        {
            // Type 20 starts with an empty Vector, which the caller fills. Case 20 releases each
            // element.
            items = new Vector(4);
        }

        // Type 28 keeps the page that was current at construction time, not the one current
        // when it runs.
        if (taskType == 28)
        {
            // When there is no runner or no current page, page stays null and the first type 28
            // run cancels the task.
            if (canvas.runner != null && canvas.runner.current != null)
                page = canvas.runner.current;
        }
    }

    public final void run()
    {
        // An unknown type returns without doing anything.
        switch (taskType)
        {
            case 0:
                // Saving happens only while AppState.busy is false and the runner is not idle.
                // Repainting happens on every run.
                if (! AppState.busy && ! canvas.runner.isIdle())
                    canvas.saveAll();
                canvas.repaintAll();
                return;
            case 1:
                canvas.refreshMenu();
                return;
            case 2:
                {
                    // While paused and a Canvas is shown, ticks are throttled. If a draw is
                    // pending and lastTick is within 500 ms in fast mode, or within
                    // AppState.interval otherwise, the run returns. For example, in fast mode with
                    // lastTick = t - 300 the run returns early.
                    long t = System.currentTimeMillis();

                    if (canvas.paused)
                    {
                        if (canvas.display.getCurrent() instanceof Canvas)
                        {
                            if (canvas.pendingDraw && canvas.lastTick >= t - (canvas.fast ? 500L : AppState.interval))
                                return;

                            canvas.pendingDraw = false;

                            // Scrolling waits until the last touch is older than
                            // AppState.longDelay in fast mode, or 50 ms otherwise. The time since
                            // startMs is passed in, cast to int.
                            if (! canvas.locked && t - canvas.lastTouch > (canvas.fast ? AppState.longDelay: 50))
                            {
                                canvas.dragging = canvas.fast;
                                canvas.scrollTo(canvas.focus, (int)(t - canvas.startMs));
                            }
                        }
                        else
                        {
                            // A non-Canvas screen ends the paused state. lastTick is not updated
                            // on this path.
                            canvas.paused = false;
                            return;
                        }

                        canvas.lastTick = t;
                        return;
                    }

                    // When not paused, the task stays scheduled and does nothing until lastTick is
                    // more than 20000 ms old. It then clears fast and dragging, drops lastTask and
                    // cancels itself.
                    if (canvas.lastTick < t - 20000)
                    {
                        canvas.fast = canvas.dragging = false;
                        canvas.lastTask = null;
                        cancel();
                    }
                }
                return;
            case 3:
                canvas.tick();
                if (canvas.isBusy() || canvas.pendingSave)
                    canvas.repaintAll();
                return;
            case 4:
                {
                    canvas.display.setCurrent(canvas);
                    // Any later run of this same instance takes case 5 instead of switching the
                    // display again.
                    taskType = 5;
                    ScheduledTask showForm = new ScheduledTask(5);
                    showForm.form = form;
                    // The canvas is made current first, and the form is shown 50 ms later by a
                    // separate type 5 task that carries the same form.
                    canvas.timer.schedule(showForm, 50);
                }
                return; 
            case 5:
                AppState.showForm(form.title, canvas.runner.current);
                return;
            case  6:
                canvas.showText(AppState.errorId);
                return;
            case 7:
                try
                {
                    // When noPlatform is set, the URL is never handed to platformRequest.
                    if (AppState.noPlatform)
                    {
                        canvas.showError(AppState.getText(683));
                        return;
                    }

                    boolean mustExit = canvas.midlet.platformRequest(canvas.runner.current.currentUrl);

                    // The app shuts down only when quiet is true and at least one of these holds:
                    // forceExit is set, platformRequest returned true, or the URL contains ".jad"
                    // or ".jar". The shutdown order is AppState.shutdown, then destroyApp, then
                    // notifyDestroyed.
                    if ((AppState.forceExit || mustExit || canvas.runner.current.currentUrl.indexOf(".jad") != -1 || canvas.runner.current.currentUrl.indexOf(".jar") != -1) && quiet)
                    {
                        AppState.shutdown(true, false);
                        canvas.midlet.destroyApp(true);
                        canvas.midlet.notifyDestroyed();
                    }
                }
                catch (SecurityException e)
                {
                    // A SecurityException gets text 39. Any other Throwable is shown through its
                    // toString.
                    canvas.showError(AppState.getText(39));
                }
                catch (Throwable e)
                {
                    canvas.showError(e.toString());
                }
                return;
            case 9:
                {
                    int count;
                    // Case 9 probes each URL in AppState.urls in order. The states and failed
                    // arrays are replaced on each run and sized to the URL count.
                    AppState.states = new int[count = AppState.urls.length];
                    AppState.failed = new boolean[count];

                    // Only when phase is already 1 at entry are states restored from doneMask.
                    // Otherwise every state starts at 0.
                    if (AppState.phase == 1)
                    {
                        int i, j;

                        // states[i] becomes 5 when bit i of doneMask is set
                        for (i = 0; i < count; i++)
                        {
                            j = AppState.doneMask & (1 << i);

                            // (j | -j) >>> 31 gives 1 for any nonzero j and 0 for zero. For
                            // example, j = 4 makes j | -j negative, so the top bit gives 1 and the
                            // state becomes 5.
                            AppState.states[i] = (((j | -j) >>> 31) * 5);
                        }
                    }

                    // phase is set to 1 before the canvas check, so even a run that returns at the
                    // check leaves phase 1 and fresh arrays.
                    AppState.phase = 1;

                    if (canvas == null || canvas.runner == null)
                        return;

                    // busy stays true for the whole loop. During that time case 0 does not save
                    // and case 18 does not expire on its deadline.
                    AppState.busy = true;
                    canvas.statesChanged = true;

                    canvas.showText(AppState.getText(80));

                    canvas.prepare();

                    for (int i = 0; i < count; i++)
                    {
                        try
                        {
                            AppState.index = i;
                            String url = AppState.urls[i];

                            // duplicate is true when a URL equals the one before it in the list.
                            AppState.duplicate = (i > 0 && url.equals(AppState.urls[i - 1]));

                            if (AppState.states[i] == 5 || (url.startsWith("socket://") && AppState.noSockets))
                                continue;

                            // Before each probe, the state is set to 4, failed is set and bit i is
                            // added to doneMask, and all of this is persisted. The stored mask
                            // keeps bit i set until the probe returns and the bit is cleared
                            // below.
                            AppState.states[i] = 4;

                            AppState.failed[i] = true;
                            AppState.doneMask |= (1 << i);
                            AppState.persist(null, false);
                            canvas.statesChanged = true;

                            canvas.runner.buildSetupMenu();

                            StreamBuffer.reset();

                            ScheduledTask probe = new ScheduledTask(19);
                            probe.urlIndex = i;

                            // The probe runs as a separate type 19 task. This thread waits on
                            // AppState.lock for at most 40000 ms, and case 19 notifies the lock
                            // when it finishes.
                            AppState.runLater(probe);

                            AppState.waitOn(AppState.lock, 40000);

                            // quiet is set after the wait. A probe still running past the timeout
                            // therefore neither notifies nor saves its record. result is read
                            // straight away: a probe that has not finished leaves the field at 0,
                            // which maps to state 2.
                            probe.quiet = true;

                            int result = probe.result;

                            // The bit is cleared whatever the result was.
                            AppState.doneMask &= ~(1 << i);

                            if (AppState.urls[probe.urlIndex].startsWith("socket://"))
                                AppState.socketUsed = true;

                            // Results 0 and 2 map to state 2 and result 3 maps to 6. Result 1 maps
                            // to 1 and sets i = count, so the loop stops after the first success.
                            // Any other value would leave state 4.
                            switch (result)
                            {
                                case 0:
                                case 2:
                                    AppState.states[i] = 2;
                                    break;
                                case 1:
                                    AppState.states[i] = 1;
                                    i = count;
                                    break;
                                case 3:
                                    AppState.states[i] = 6;
                                    break;
                            }

                            // phase 3 is set outside this loop and stops the remaining probes.
                            if (AppState.phase == 3)
                                break;
                        } 
                        catch (Throwable e)
                        {
                        }
                    }

                    // After the loop, data is saved and the timing and index fields and the stream
                    // buffer are reset, before busy is cleared.
                    canvas.saveAll();

                    AppState.resetTime = 0;
                    AppState.lastIndex = - 1;
                    AppState.index = 0;

                    StreamBuffer.reset();

                    AppState.busy = false;
                    canvas.statesChanged = true;

                    // A completed run moves phase to 2 and rebuilds the setup menu. A run stopped
                    // by phase 3 shows text 72 instead.
                    if (AppState.phase != 3)
                    {
                        AppState.phase = 2;
                        canvas.statesChanged = true;
                        canvas.runner.buildSetupMenu();
                    }
                    else
                        canvas.showText(AppState.getText(72));

                    AppState.persist(null, false);
                }
                return;
            case 11:
                {
                    // cancel() stops future runs of this instance, but the current run still
                    // finishes its body.
                    cancel();

                    // The setup menu is touched only when the session is still loading this task's
                    // loader.
                    if (session != null && session.loading == loader)
                        canvas.runner.getLowerCaseName(true);

                    // Dropping loader means this task no longer holds the CommandRunner.
                    loader = null;
                }
                return;
            case 12:
                canvas.redraw = true;
                canvas.rebuild(true);
                return;
            case 13:
                // Type 13 is scheduled by case 36 and clears the flags that case set.
                canvas.showMenu = canvas.loading = canvas.saving = false;
                canvas.runner.redrawNeeded = true;
                canvas.repaint();
                return;
            case 15:
                try
                {
                    Menu m = canvas.menu;

                    ((Canvas)MainMidlet.instance.display.getCurrent()).repaint();

                    try
                    {
                        // The first attempt uses the encoding at MainMidlet.ids[colorIndex]. Any
                        // exception falls back to getSnapshot(null), which asks the player for its
                        // default encoding.
                        m.photo = m.videoControl.getSnapshot(MainMidlet.ids[AppState.colorIndex]);
                    }
                    catch (Exception e)
                    {
                        m.photo = m.videoControl.getSnapshot(null);
                    }

                    canvas.menu.close();
                }
                catch (Exception e)
                {
                    // On failure, the menu is closed and dropped, session actions are restored and
                    // the message is shown. Text 148 is appended when errorCode is 3.
                    canvas.menu.close();
                    canvas.menu = null;
                    canvas.runner.addSessionActions(false);

                    String msg = e.getMessage();

                    if (AppState.errorCode == 3)
                        msg = AppState.concat(msg, ". ", AppState.getText(148));

                    canvas.showError(msg);
                    return;
                }
                finally
                {
                    // releaseAll runs on both the success path and the failure path, including the
                    // early return inside the catch.
                    Menu.releaseAll();
                }

                // The setup menu is rebuilt only after a successful capture.
                canvas.runner.buildSetupMenu();
                return;
            case 16:
                if (! canvas.runner.isIdle())
                {
                    if (canvas.pendingHelp || canvas.pendingInfo)
                    {
                        // Navigation happens only while the runner is busy and help or info is
                        // pending.
                        canvas.navigate(3, null, null);

                        canvas.repaint();
                    }
                }
                return;
            case 17:
                // Setting the current displayable to itself asks the display to show it again.
                canvas.display.setCurrent(canvas.display.getCurrent());
                return;
            case 18:
                try
                {
                    // Both checks run under stateLock. A task that is no longer
                    // AppState.currentTask cancels itself but still goes through the deadline
                    // check. A deadline of -1 never expires, and an expired deadline is ignored
                    // while AppState.busy is set.
                    synchronized (AppState.stateLock)
                    {
                        if (AppState.currentTask != this)
                            cancel();

                        if (deadline < System.currentTimeMillis() && deadline != -1 && ! AppState.busy)
                        {
                            StreamBuffer.reset();
                            cancel();
                        }
                    }
                }
                catch (Exception e)
                {
                    cancel();
                }

                return;
            case 19:
                {
                    // A fresh CommandRunner is built from the canvas runner and published as
                    // runner.loading before the probe starts.
                    CommandRunner primary =
                        new CommandRunner(canvas.runner, null, null, null, null, false, 0);

                    canvas.runner.loading = primary;

                    this.result = probeServer(primary, urlIndex);

                    // failed[urlIndex], which case 9 set to true, is cleared only when probeServer
                    // returns, whatever its result.
                    AppState.failed[urlIndex] = false;

                    try
                    {
                        // notify() must hold the lock's monitor. It is skipped once case 9 has
                        // marked the probe quiet after its wait ended.
                        synchronized (AppState.lock)
                        {
                            if (! quiet)
                                AppState.lock.notify();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                return;
            case 20: 
                // Each element that the creator added to items is released in order.
                for (int i = 0; i < items.size(); i++)
                    AppState.release(items.elementAt(i));

                return;
            case 22:
                // Help is hidden and the canvas rebuilt.
                canvas.showHelp = false;
                canvas.rebuild(true);
                return;
            case 23:
                {
                    // The photo is decoded twice. The first pass, with the final flag true,
                    // returns the size packed as width in the high 16 bits and height in the low
                    // 16 bits. For example, 0x050002D0 gives width 1280 and height 720.
                    JpegDecoder decoder = new JpegDecoder();

                    canvas.prepare();

                    int shift = 0;
                    int size = decoder.decode(canvas.menu.photo, 0, canvas.menu.photo.length, shift, true);

                    canvas.menu.photoWidth = size >> 16;
                    canvas.menu.photoHeight = size & 0xffff;

                    // shift becomes the smallest that fits the width to the screen. Width 1280
                    // on a 240 wide screen gives shift = 3, because 1280 >> 3 = 160.
                    if (canvas.menu.photoWidth > canvas.getWidth())
                        while (canvas.menu.photoWidth >> shift > canvas.getWidth())
                            shift++;

                    // The second pass uses the chosen shift, and its pixels become
                    // AppState.images[2].
                    decoder.decode(canvas.menu.photo, 0, canvas.menu.photo.length, shift, false);

                    Image image = AppState.image(decoder.outPixels, decoder.outWidth, decoder.outHeight, false);

                    AppState.images[2] = image;

                    canvas.saveAll();
                    canvas.runner.buildSetupMenu();
                }
                return;
            case 24:
                AppState.restart();
                return;
            case 25:
                // duplicate is set before the fetch. The fetch sends "0/server:test" to urls[2],
                // then pendingTask runs. Any exception skips the rest silently.
                AppState.duplicate = true;

                try
                {
                    CommandRunner primary =
                        new CommandRunner(canvas.runner, null, null, null, null, false, 0);

                    primary.fetchResource("0/server:test", -1, 0, false, AppState.urls[2]);

                    AppState.runTask(AppState.pendingTask);
                }
                catch (Exception e)
                {
                }

                // goes on to the form title update below
                break;
            case 27:
                // A full refresh is done when restarting is set or the screen is not a Canvas, and
                // restarting is cleared. Otherwise a light refresh is done.
                if (AppState.restarting || ! (canvas.display.getCurrent() instanceof Canvas))
                {
                    AppState.restarting = false;
                    AppState.refreshDisplay(true);
                }
                else
                    AppState.refreshDisplay(false);

                return;
            case 28:
                // The task cancels itself and drops page once the page, its owner or autoRefresh
                // is gone, or the page is blocked. Otherwise it rebuilds the owner's setup menu on
                // each run.
                if (page == null || page.owner == null || ! page.owner.autoRefresh || page.isBlocked())
                {
                    page = null;
                    cancel();
                    return;
                }

                page.owner.buildSetupMenu();
                return;
            case 29:
                // A deadline of -1 marks the task as finished, and it cancels.
                if (deadline == -1)
                {
                    cancel();
                    return;
                }

                if (canvas.runner.mode == 2)
                {
                    boolean found = false;
                    AppState runner = null;

                    // A runner is found either from a pending Config item that is not done, in
                    // batch mode, or from the active job once its loader is done.
                    if (batchMode && Config.pending != null &&
                            ! Config.pending.done && deadline != -1)
                    {
                        runner = Config.pending.owner;
                        found = true;
                    }
                    else if (AppState.activeJob != null && AppState.activeJob.loader != null &&
                             AppState.activeJob.loader.done && deadline != -1)
                    {
                        if (AppState.activeJob.stage == 1)
                        {
                            AppState.activeJob.loader.progress = 100;
                            // elapsed is the time since deadline in units of timeout/100. For
                            // example, with timeout 30000 and 4500 ms passed, 4500 / 300 = 15.
                            AppState.activeJob.loader.elapsed = (System.currentTimeMillis() - deadline) / (AppState.timeout / 100);
                        }

                        runner = AppState.activeJob.loader.owner;
                        found = true;
                    }

                    // Only a runner that is the canvas's own runner triggers the repaint and the
                    // 30 ms pause. If AppState.canceled is set, the canvas is then made current.
                    if (found && runner != null && runner == canvas.runner)
                    {
                        canvas.repaint();

                        try
                        {
                            Thread.sleep(30);
                        }
                        catch (Exception e)
                        {
                        }

                        if (! AppState.canceled)
                            return;

                        canvas.display.setCurrent(canvas);
                    }
                }

                return;
            case 30:
                break;
            case 32: 
                {
                    boolean waiting = false;

                    // Entries that are null or have timeLeft -1 are ignored. A positive timeLeft
                    // grows by 1000 on each run, and 0 stays 0.
                    if (batchMode && ! Config.items.isEmpty())
                        for (int i = 0; i < Config.items.size(); i++)
                        {
                            HistoryEntry r = (HistoryEntry) Config.items.elementAt(i);

                            if (r == null || r.timeLeft == -1)
                                continue;

                            if (r.timeLeft > 0L)
                                r.timeLeft += 1000;

                            // An entry past baseTime + timeout warns and aborts only if
                            // isExpired() holds. Otherwise it neither warns nor counts as waiting.
                            // For example, with baseTime 0 and timeout 30000, the entry is past
                            // the limit once timeLeft reaches 31000.
                            if (r.timeLeft > r.baseTime + AppState.timeout)
                            {
                                if (r.isExpired())
                                {
                                    r.showWarning(AppState.getText(410));
                                    r.abort();
                                }
                            }
                            else
                                waiting = true;
                        }

                    // When no entry is waiting, including when batchMode is off or the list is
                    // empty, the current entry is discarded. HistoryEntry.timer is also cancelled
                    // and always set to null.
                    if (! waiting)
                    {
                        AppState.discard(HistoryEntry.current);
                        HistoryEntry.current = null;

                        try
                        {
                            if (HistoryEntry.timer != null)
                                HistoryEntry.timer.cancel();
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            HistoryEntry.timer = null;
                        }
                    }
                }
                return;
            case 33: 
                // Each run counts up until countdown reaches total, and then advance() is called.
                // For example, with total 3 and countdown 1, the second run reaches 3 and
                // advances.
                if (AppState.activeJob != null &&
                        AppState.activeJob.isReady() &&
                        AppState.activeJob.countdown != - 1)
                {
                    if (++AppState.activeJob.countdown >= AppState.activeJob.total)
                        AppState.activeJob.advance();
                }
                else
                {
                    // A countdown of -1 marks the count as stopped. The task then cancels.
                    if (AppState.activeJob != null)
                        AppState.activeJob.countdown = - 1;
                    cancel();
                }

                return;
            case 34: 
                {
                    if (AppState.activeJob == null)
                    {
                        cancel();
                        return;
                    }

                    // timeoutAt grows by 1000 on each run. Once it reaches startTime +
                    // AppState.timeout, the job is aborted and the error is shown.
                    if (AppState.activeJob.timeoutAt != - 1)
                    {
                        AppState.activeJob.timeoutAt += 1000;

                        if (AppState.activeJob.timeoutAt >= startTime + AppState.timeout)
                        {
                            AppState.activeJob.timeoutAt = - 1;

                            try
                            {
                                if (AppState.activeJob != null)
                                {
                                    // The abort order is: set the flag, release the loader, call
                                    // finish, and clear type 21 jobs. Exceptions here are ignored,
                                    // and text 286 is shown either way.
                                    AppState.activeJob.aborted = true;
                                    AppState.activeJob.loader.release();
                                    AppState.activeJob.finish();

                                    if (AppState.activeJob.jobType == 21)
                                        AppState.activeJob.clear();
                                }
                            }
                            catch (Exception e)
                            {
                            }

                            canvas.showError(AppState.getText(286));
                            cancel();
                        }
                    }
                }
                return;
            case 35:
                // Shutdown is skipped when the left command is MainMidlet.tabs[7] or the canvas is
                // not the current screen.
                if ((canvas.runner.current.leftCommand != null && canvas.runner.current.leftCommand == MainMidlet.tabs[7]) || (canvas.display != null && canvas.display.getCurrent() != canvas))
                    return;

                AppState.shutdown(false, false);
                return;
            case 36:
                // A type 13 task is scheduled for 2500 ms only when none exists and the selected
                // byte is 76. The new task records the selected slot. This task cancels itself in
                // either case.
                if (canvas.tickTask == null && canvas.runner.current.byteAt(canvas.runner.selected) == 76)
                {
                    canvas.tickTask = new ScheduledTask(13);
                    canvas.tickTask.slot = canvas.runner.selected;

                    canvas.loading = true;
                    canvas.timer.schedule(canvas.tickTask, 2500);
                    canvas.message = null;
                    canvas.runner.redrawNeeded = true;
                    canvas.repaint();
                }
                cancel();
                return;
            case 37:
                // When a worker is attached, only its refs are cleared. Otherwise the guards below
                // run in order, and the first matching condition chooses the screen to open.
                AppState.reset();

                if (worker != null)
                {
                    worker.refs = 0;
                    worker = null;
                }
                else
                {
                    if (canvas == null || canvas.runner == null || canvas.runner.current == null)
                    {
                        cancel();
                        return;
                    }

                    if (canvas.runner.current.pageName().equals(AppState.getText(53265)))
                    {
                        cancel();
                        return;
                    }

                    if (canvas.blocked)
                    {
                        cancel();
                        return;
                    }

                    // opening and busyFlag are set before the screen is chosen, even when no
                    // branch opens one.
                    canvas.opening = canvas.busyFlag = true;

                    if (canvas.runner.current.pageName().equals(AppState.getText(61446)))
                        canvas.openScreen(295);
                    else if (canvas.hasPending() || canvas.hasQueued())
                    {
                        if (canvas.runner.current.byteAt(canvas.runner.selected) == 76)
                            canvas.openScreen(294);
                    }
                    else if (canvas.runner.current.byteAt(canvas.runner.selected) == 76 || canvas.runner.current.byteAt(canvas.runner.selected) == 90)
                        canvas.openScreen(288);
                    else if (! canvas.runner.current.isRoot || Config.pending == null)
                        canvas.openScreen(289);
                    else if (Config.pending.slot != -1)
                        canvas.openScreen(306);
                }

                cancel();
                return;
            case 39:
                AppState.showMenu(AppState.menuId);
                return;
            case 40:
                // session is expected to be set by the creator, and the task runs once.
                session.showEntry(slot, row);
                cancel();
                return;
            case 41:
                boolean waiting = false;

                if (! Config.items.isEmpty())
                {
                    long now = AppState.clock();

                    for (int i = 0; i < Config.items.size(); i++)
                    {
                        HistoryEntry r = (HistoryEntry) Config.items.elementAt(i);

                        if (r != null && r.isActive())
                        {
                            // An active entry is deactivated once its retryAt time has passed and
                            // usedBytes plus freeBytes is below Config.quota. Otherwise it keeps
                            // the task waiting.
                            if (now >= r.retryAt && Config.usedBytes() + Config.freeBytes() < Config.quota)
                            {
                                r.retryAt = 0L;
                                r.setActive(false);
                            }
                            else
                                waiting = true;
                        }
                    }
                }

                if (Config.nextSave > 0)
                {
                    // Saving is held back until nextSave is reached and while items and
                    // pendingItems together number more than 255.
                    if (AppState.clock() < Config.nextSave || Config.items.size() + Config.pendingItems.size() > 255)
                        waiting = true;
                    else
                    {
                        Config.changed = true;
                        Config.nextSave = 0L;
                        Config.persist();
                    }
                }

                // flushAll runs only when no entry or save is still waiting.
                if (! waiting)
                    Config.flushAll();

                return;
            case 42:
                AppState.reset();
                cancel();
                return;
            case 99: 
                {
                    // serviceRepaints blocks until the pending paint finishes, so skipPaint is set
                    // for exactly that paint.
                    canvas.skipPaint = true;
                    canvas.repaint();

                    canvas.serviceRepaints();
                    canvas.skipPaint = false;
                    cancel();
                }
                return;
            default:
                return;
        }

        try
        {
            // The title is rebuilt from form.size(), "/", form.count, " " and title, but only
            // while the form or an Alert is current. Otherwise the task cancels.
            if (form != null && (canvas.display.getCurrent() == form || canvas.display.getCurrent() instanceof Alert))
                form.setTitle(AppState.concat5(String.valueOf(form.size()), "/", String.valueOf(form.count), " ", title));
            else
                cancel();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns 0 when the fetch or the wait fails, and 3 once data has been waited for but not
     * accepted. It returns 1 when the reply is accepted and 2 when the runner was aborted, which
     * overrides 1 and 3.
     */
    private int probeServer(CommandRunner r, int urlIndex)
    {
        int ret = 0;

        try
        {
            AppState conn = AppState.testMode?
                r.fetchResource("0/server:test", 0, 0, false, AppState.urls[urlIndex]) :
                r.fetchResource("0/server:t0", 0, 0, false, AppState.urls[urlIndex]);

            ret = 3;
            // ret is set to 3 before the read, so a failed read later in the try still returns 3
            // through the catch.
            AppState.waitFor(conn.input, 5);

            if (AppState.testMode)
            {
                if (conn.input.readUTF().equals("server:test"))
                    ret = 1;
            }
            else
            {
                // A zero length throws an IOException to the catch, leaving ret at 3.
                int length = conn.input.readUnsignedShort();

                if (length == 0)
                    throw new IOException();

                byte[] record = new byte[length];
                conn.input.readFully(record);

                // In quiet mode the record is read and discarded, so ret stays 3.
                if (! quiet)
                {
                    // When saveRecord returns 1, testMode is set and persisted. Later probes then
                    // take the "server:test" path.
                    if (AppState.saveRecord(-1, record, "r", true) == 1)
                    {
                        AppState.testMode = true;
                        ret = 1;
                        AppState.persist(null, false);
                    }
                    else
                    {
                        // free stays 0 if the record store cannot be opened or queried.
                        int free = 0;

                        try
                        {
                            RecordStore store = RecordStore.openRecordStore("r", true);
                            free = store.getSizeAvailable();
                            store.closeRecordStore();
                        }
                        catch (Exception e)
                        {
                        }

                        MainMidlet.instance.showError(AppState.concat4(AppState.getText(147), "(", String.valueOf(free), ")."));
                    }
                }
            }

            // aborted is checked after the reply is handled.
            if (r.aborted)
                ret = 2;

            if (r != null)
                r.close();
        }
        catch (Exception e)
        {
            if (r != null)
                r.close();
        }

        return ret;
    }

    /**
     * Loads the JPEG tables once: the method returns at once when clampTable is already set. It
     * reads 768 + 256 + 256 + 64 + 64 = 1408 shorts from stream 1.
     */
    public static void loadTables()
    {
        DataInputStream data = null;

        if (JpegDecoder.clampTable != null)
            return;

        try
        {
            data = AppState.openStream(1);

            // clampTable is assigned before any value is read. After one attempt, whether it
            // succeeds or not, later calls return at the check above.
            JpegDecoder.clampTable = new short[768];
            JpegDecoder.crRedTable = new short[256];
            JpegDecoder.cbBlueTable = new short[256];
            JpegDecoder.zigzag = new int[64];
            JpegDecoder.quantBase = new int[64];

            // each table is stored as differences to the previous value
            short last = 0;

            for (int i = 0; i < 768; i++)
                JpegDecoder.clampTable[i] = last += data.readShort();

            last = 0;

            for (int i = 0; i < 256; i++)
                JpegDecoder.crRedTable[i] = last += data.readShort();

            last = 0;

            for (int i = 0; i < 256; i++)
                JpegDecoder.cbBlueTable[i] = last += data.readShort();

            last = 0;

            for (int i = 0; i < 64; i++)
                JpegDecoder.zigzag[i] = last += data.readShort();

            last = 0;

            for (int i = 0; i < 64; i++)
                JpegDecoder.quantBase[i] = last += data.readShort();
        }
        catch (Exception e)
        {
        }
        finally
        {
            AppState.release(data);
        }
    }

    /**
     * Returns null on any exception, or when the decoder result is not 0 or the image has no width
     * or height.
     */
    public static Image decodeImage(byte[] b, int ofs, int len)
    {
        Image img = null;

        // When offsetCopy is set and the offset is nonzero, the range is copied into a new array
        // starting at 0.
        if (AppState.offsetCopy && ofs != 0)
        {
            byte[] copy = new byte[len];

            System.arraycopy(b, ofs, copy, 0, len);
            b = copy;
            ofs = 0;
        }

        try
        {
            // When pngOnly is set or the first byte is -119, the bytes go to AppState.createImage.
            // Anything else is decoded by JpegDecoder.
            if (AppState.pngOnly || (b[ofs] == - 119))
                return AppState.createImage(b, ofs, len);

            JpegDecoder decoder = new JpegDecoder();

            if (decoder.decode(b, ofs, len, 0, false) == 0 && decoder.imageWidth > 0 && decoder.imageHeight > 0)
                img = AppState.image(decoder.outPixels, decoder.outWidth, decoder.outHeight, false);
        }
        catch (Exception e)
        {
            return null;
        }

        return img;
    }

    /**
     * Copies at most count bytes and returns the number read. It returns 0 when count is zero or
     * negative, and returns the partial total after an error.
     */
    public static int copyStream(InputStream is, OutputStream os, int count, CommandRunner r)
    {
        int ret = 0;

        if (count > 0)
        {
            // The buffer size comes from AppState.bufferSize for count with a 10 KB argument.
            int sz = AppState.bufferSize(count, 10 * 1024);

            try
            {
                if (r != null)
                {
                    r.contentIndex = count;
                    r.currentPos = 0;
                }

                byte[] buf = new byte[sz];

                // The loop ends when the remaining count reaches zero, when the runner is aborted,
                // or, without a runner, when CharCodec.strict is set.
                for (int i = count; i > 0 && ((r != null && ! r.aborted) || (r == null && ! CharCodec.strict)); )
                {
                    // Each read asks for at most the remaining count, so no more than count bytes
                    // are taken from the stream. A return of -1 ends the copy early.
                    sz = is.read(buf, 0, i >= buf.length ? buf.length : i);
                    if (sz == -1)
                        break;
                    ret += sz;

                    if (r != null)
                    {
                        r.currentPos = ret;

                        // The screen repaints only when the running total is an exact multiple of
                        // 1024. With 512-byte reads that happens at 1024 and 2048. With 1000-byte
                        // reads it first happens at 128000.
                        if ((ret % 1024) == 0)
                        {
                            MainMidlet.instance.repaintAll();
                            AppState.flushScreen();
                        }

                        os.flush();
                    }

                    os.write(buf, 0, sz);

                    i -= sz;
                }
            }
            catch (Throwable e)
            {
                // An OutOfMemoryError shows text 62 and aborts the runner's session. Other errors
                // show their toString.
                if (e instanceof OutOfMemoryError)
                {
                    MainMidlet.instance.showError(AppState.getText(62));

                    if (r != null)
                        MainMidlet.instance.abortSession(1, r.owner);
                }
                else
                    MainMidlet.instance.showError(e.toString());
            }
        }

        return ret;
    }

    /**
     * Case 11 compares loader with session.loading and then clears it.
     */
    public CommandRunner loader;
    public TaskState worker;
    public AppState session;
    /**
     * Case 34 uses startTime as the base for its timeout.
     */
    public long startTime;

    /**
     * A value of -1 means no deadline. Cases 18 and 29 treat it as "never expires" and "stop",
     * respectively.
     */
    public long deadline = - 1;

    /**
     * For type 7, quiet allows the exit. Case 9 sets it on a probe after its wait ends, which
     * stops both the notify and the record save.
     */
    public boolean quiet;

    public Vector items;

    /**
     * Case 36 fills slot on the type 13 task it creates. Case 40 passes slot with row to
     * showEntry.
     */
    public int slot;
    /**
     * Case 4 rewrites taskType to 5, so it is not fixed after construction.
     */
    private int taskType;
    /**
     * Cases 29 and 32 read batchMode.
     */
    public boolean batchMode;

    public String title;

    public Screen form;

    public int row;
    /**
     * Written by the type 19 probe and read by case 9 after its wait. It stays 0 if the probe has
     * not finished.
     */
    private int result;

    private int urlIndex;

    private MainMidlet canvas;

    public static int pendingCount;

    public static int counter;

    /**
     * The page captured for type 28 at construction.
     */
    private CommandRunner page;
}
