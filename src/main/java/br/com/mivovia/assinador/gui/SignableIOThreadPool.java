/*
 * Runs the signing phase on a worker thread. It fetches the signables from the application's
 * provider, reports their total, submits one task per document to an executor, and polls the
 * resulting futures until none are left. Progress is reported as the total minus the futures still
 * pending. Failures inside tasks go to the exception handler without stopping the other tasks. At
 * the end the status becomes SIGNATURE_PHASE_DONE, or FAILED if fetching or submitting throws.
 */
package br.com.mivovia.assinador.gui;

import br.com.mivovia.assinador.ExceptionHandler;
import br.com.mivovia.assinador.SigningApplication;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SignableIOThreadPool implements Runnable {
    /**
     * With at most one thread and an unbounded FIFO queue, documents are signed one at a time in
     * list order.
     */
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final LogProvider LOG = Logging.getLogProvider(MainWindow.class);
    private final SigningApplication signingApplication;
    private final ExceptionHandler exceptionHandler;
    private final ThreadPoolExecutor threadPoolExecutor;
    private final List<Future<?>> taskResultList;
    private List<SignableIO> documentSignatureIOList;

    public SignableIOThreadPool(final SigningApplication signingApplication, final ExceptionHandler exceptionHandler) {
        this.signingApplication = signingApplication;
        this.exceptionHandler = exceptionHandler;
        // A core size of 0 with a one-day keep-alive lets the single worker end once it has sat
        // idle that long. Submitted tasks wait in the queue for that worker.
        threadPoolExecutor = new ThreadPoolExecutor(0, MAXIMUM_POOL_SIZE, 1L, TimeUnit.DAYS,
                new LinkedBlockingQueue<Runnable>());
        // Holds the pending futures. Entries are removed as they finish, so the list size is the
        // number of documents not yet done.
        taskResultList = Collections.synchronizedList(new ArrayList<Future<?>>());
    }

    @Override
    public void run() {
        try {
            documentSignatureIOList = Collections
                    .unmodifiableList(signingApplication.getSignableIOProvider().getDocumentSignatureIOList());
            LOG.debug("Starting signable thread pool processing");
            // Progress is reset before the total is set, so the meter starts at zero for this run.
            signingApplication.setTotalProcessedSignables(0);
            signingApplication.setTotalSignables(documentSignatureIOList.size());
            addSignablesToThreadPool();
            waitForAllThreadsFinish();
            LOG.debug("Finishing signable thread pool processing");
            signingApplication.setApplicationStatus(ApplicationStatus.SIGNATURE_PHASE_DONE);
        } catch (Exception e) {
            // Only errors in fetching the list or submitting the tasks land here. Errors inside a
            // task surface later through its future.
            exceptionHandler.handleException(e);
            signingApplication.setApplicationStatus(ApplicationStatus.FAILED);
        }
    }

    private void addSignablesToThreadPool() {
        LOG.debug("Adding signable threads for pool processing");
        final int size = documentSignatureIOList.size();
        for (int i = 0; i < size; i++) {
            final SignableIO signableIO = documentSignatureIOList.get(i);
            // One-based index used only in log messages: the first of three documents logs as 1 of
            // 3.
            final int threadNumber = i + 1;
            LOG.debug(MessageFormat.format("Adding thread {0} of {1} in pool", threadNumber, size));
            taskResultList.add(threadPoolExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    LOG.debug(MessageFormat.format("Starting thread {0} of {1}", threadNumber, size));
                    signingApplication.sign(signableIO);
                    LOG.debug(MessageFormat.format("Finishing thread {0} of {1}", threadNumber, size));
                }
            }));
        }
    }

    private void waitForAllThreadsFinish() {
        final int totalExecutions = documentSignatureIOList.size();
        int taskResultSize;
        while (true) {
            taskResultSize = taskResultList.size();
            // The loop ends once every future has been removed. With an empty list it ends at once
            // and reports 0 processed out of 0.
            if (taskResultSize <= 0) {
                break;
            } else {
                // Example: with 5 documents and 2 futures still pending, 3 is reported as
                // processed.
                signingApplication.setTotalProcessedSignables(totalExecutions - taskResultSize);
            }
            try {
                Thread.sleep(10L);
                lookForFinishedThreads();
            } catch (InterruptedException e) {
                break;
            }
        }
        signingApplication.setTotalProcessedSignables(totalExecutions - taskResultSize);
    }

    private void handleFinishedThread(final Future<?> future) {
        try {
            // The future is already done, so get returns at once. A task's exception arrives
            // wrapped in an ExecutionException, and a cancelled task raises CancellationException;
            // both are passed to the handler.
            future.get();
        } catch (Exception e) {
            exceptionHandler.handleException(e);
        }
    }

    private void lookForFinishedThreads() {
        for (Iterator<Future<?>> iterator = taskResultList.iterator(); iterator.hasNext();) {
            Future<?> future = iterator.next();
            if (future.isCancelled() || future.isDone()) {
                handleFinishedThread(future);
                // Removing through the iterator shrinks the list that waitForAllThreadsFinish
                // counts, and that is what advances the reported progress.
                iterator.remove();
            }
        }
    }
}
