///
///  Extra thread that does the loading work before switching to the next screen
///
class GameLoopThread extends Thread {

    /**
     * Engine whose layout arrays, image counts, game state and timer this thread fills in before
     * switching screens.
     */
    private final MemEngine engine;

    GameLoopThread(MemEngine game) {
        engine = game;
    }

    public void run() {

        synchronized (this) {

            // The busy flag stays set for the whole load and is cleared only after setScreen, and
            // the shared progress counter restarts at zero.
            MemEngine.setBusy(true);
            MemEngine.setCounter(0);
            MemEngine.loading = false;

            long loadStartTime = System.currentTimeMillis();

            // Screens other than 6 and 13 do no loading work and go straight to setScreen below.
            switch (MemEngine.nextScreen) {
                default:
                    break;

                case 6:

                    // Each nextCounter call below advances progress by one step, so this case
                    // makes six steps and case 13 makes three.
                    MemEngine.setCounter(0);

                    MemEngine.passThrough(6);

                    engine.layoutMetrics = new short[19][2];
                    MemEngine.nextCounter();

                    engine.cellCount = engine.countImages("cell_");
                    // With no cell images, destroyApp(true) is called, but this thread carries on
                    // with the remaining steps.
                    if (engine.cellCount == 0) {
                        engine.destroyApp(true);
                    }
                    MemEngine.nextCounter();

                    MemEngine.nextCounter();

                    engine.backgroundCount = engine.countImages("bg_");
                    MemEngine.nextCounter();

                    engine.loadUiImages();
                    MemEngine.nextCounter();

                    engine.startNewGame();
                    MemEngine.nextCounter();
                    break;

                case 13:
                    MemEngine.passThrough(2);

                    // Stage 200 moves on to state 201 with play time zeroed, while any other stage
                    // returns to savedStage.
                    if (engine.stage == 200) {

                        engine.setState(201);
                        MemEngine.playTime = 0L;
                        engine.resetTimer();
                    } else {

                        engine.setState(engine.savedStage);
                    }
                    
                    // Unpausing and resetting the timer apply to both branches.
                    MemEngine.paused = false;
                    engine.resetTimer();
                    
                    MemEngine.nextCounter();

                    MemEngine.nextCounter();

                    MemEngine.nextCounter();
                    break;

            }

            long loadDuration = System.currentTimeMillis() - loadStartTime;
            if (loadDuration < 0L) {
                try {
                    Thread.sleep(0L - loadDuration);
                } catch (Exception _ex) {
                }
            }

            // The screen changes only after all loading steps for it are done.
            engine.setScreen(MemEngine.nextScreen);

            MemEngine.setBusy(false);
            return;
        }
    }
}
