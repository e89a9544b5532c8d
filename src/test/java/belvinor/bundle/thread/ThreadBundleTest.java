/*
 * Tests the thread pool bundle by starting an OSGi framework found through ServiceLoader,
 * installing the compiled classes as a bundle and fetching the ThreadService it registers. Each
 * test sets system properties before calling startService, because the pool settings are checked
 * only after the bundle starts. The tests then keep pool threads busy with Job objects that block
 * on a latch. Every Job is recorded so tearDown can release it before stopping the framework and
 * clearing the properties, which keeps threads and settings from leaking into the next test.
 */
package belvinor.bundle.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import belvinor.service.thread.ThreadService;

/**
 * スレッド プール Bundleを Felix上で起動して、各機能を確かめるテストクラス.
 *
 */
public class ThreadBundleTest {
	/** サービス名. */
	private static final String SERVICE = "belvinor.service.thread.ThreadService";
	/** テストが設定するシステムプロパティ. */
	private static final String []KEYS = { "belvinor.thread.max", "belvinor.thread.init", "belvinor.thread.property" };
	/** 起動中の Framework. */
	private Framework framework;
	/** テスト対象の Bundle. */
	private Bundle bundle;
	/** テストで生成したジョブ. */
	private List<Job> jobs = new ArrayList<Job>();

	/**
	 * 解放されるまで終わらないジョブ.
	 */
	private static class Job implements Runnable {
		/** 開始の合図. */
		final CountDownLatch started = new CountDownLatch(1);
		/** 終了の合図. */
		final CountDownLatch release = new CountDownLatch(1);
		/** 実行したスレッド. */
		volatile Thread runner;

		/**
		 * 開始を知らせ、解放を待つ.
		 */
		public void run() {
			runner = Thread.currentThread();
			started.countDown();
			try {
				// The bounded wait means a job no test releases still ends after ten seconds
				// instead of holding a pool thread forever.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the pool thread can still see the interruption
				// after run returns.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * ジョブを生成する.
	 * @return 新しいジョブ
	 */
	private Job job() {
		Job j = new Job();
		// Recording every job here lets tearDown release all of them, including jobs the pool
		// refused or never started.
		jobs.add(j);
		return j;
	}

	/**
	 * ジョブをスレッド プールで開始し、返されたスレッドで走り出すまで待つ.
	 * @param service スレッド サービス
	 * @return ジョブ
	 * @exception Exception 待機中の例外
	 */
	private Job run(ThreadService service) throws Exception {
		Job j = job();
		Thread t = service.getAvailableThread(j);
		// Waits until the job has really started, then checks that it runs on the exact thread
		// getAvailableThread returned.
		assertTrue(j.started.await(2, TimeUnit.SECONDS));
		assertSame(t, j.runner);
		return j;
	}

	/**
	 * Felixを起動して Bundleを開始し、登録されたサービスを返す.
	 * @return 登録されたスレッド サービス
	 * @exception Exception 起動時の例外
	 */
	private ThreadService startService() throws Exception {
		// Stops any running framework first, so a test may call this twice, as the property file
		// test does to restart with a new -D value.
		stopFramework();
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File("target/felix-test-cache").getAbsolutePath());
		// onFirstInit clears the storage directory on first init, so a bundle cached by an earlier
		// run is not reused.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Boot delegation and the app parent loader make the bundle see ThreadService from the
		// test class path, so the cast at the end matches the interface this class imports.
		config.put("org.osgi.framework.bootdelegation", "belvinor.service.thread");
		config.put("org.osgi.framework.bundle.parent", "app");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The reference: scheme installs target/classes in place without copying it into the
		// cache.
		bundle = context.installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
		bundle.start();
		ServiceReference<?> ref = context.getServiceReference(SERVICE);
		assertNotNull(ref);
		return (ThreadService) context.getService(ref);
	}

	/**
	 * Frameworkを停止する.
	 * @exception Exception 停止時の例外
	 */
	private void stopFramework() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(5000);
			framework = null;
		}
	}

	/**
	 * ジョブを解放し、Frameworkを止め、システムプロパティを消す.
	 * @exception Exception 停止時の例外
	 */
	@After
	public void tearDown() throws Exception {
		// Jobs are released before the framework stops so pool threads can leave run and end.
		for (Job j : jobs) {
			j.release.countDown();
		}
		stopFramework();
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	/**
	 * 開始: Bundleが Activeになり、-Dの最大値でサービスが登録される.
	 * @exception Exception 例外
	 */
	@Test
	public void startRegistersService() throws Exception {
		System.setProperty("belvinor.thread.max", "3");
		ThreadService service = startService();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(3, service.getPoolMax());
	}

	/**
	 * 停止: サービスが消え、プールのスレッドが終わる.
	 * @exception Exception 例外
	 */
	@Test
	public void stopUnregistersAndEndsThreads() throws Exception {
		System.setProperty("belvinor.thread.max", "1");
		System.setProperty("belvinor.thread.init", "1");
		ThreadService service = startService();
		Job j = run(service);
		// Releasing first lets the worker finish its job, so the join below checks that stopping
		// the bundle ends an idle pool thread.
		j.release.countDown();
		bundle.stop();
		assertNull(framework.getBundleContext().getServiceReference(SERVICE));
		j.runner.join(2000);
		assertFalse(j.runner.isAlive());
	}

	/**
	 * getAvailableThread: プールを増やしてジョブを走らせ、最大数に達すると nullを返す.
	 * @exception Exception 例外
	 */
	@Test
	public void availableThreadGrowsToMaxThenNull() throws Exception {
		System.setProperty("belvinor.thread.max", "1");
		System.setProperty("belvinor.thread.init", "0");
		ThreadService service = startService();
		run(service);
		// With max 1 and init 0, the first run grew the pool to one busy thread, so this request
		// finds no room and gets null.
		assertNull(service.getAvailableThread(job()));
	}

	/**
	 * getThread: 全てビジーの間は timeout後に null、空けばスレッドを返す.
	 * timeoutなしは空くまで待つ. 負の timeoutは拒否する.
	 * @exception Exception 例外
	 */
	@Test(timeout = 20000)
	public void getThreadWaitsForFreeThread() throws Exception {
		System.setProperty("belvinor.thread.max", "1");
		System.setProperty("belvinor.thread.init", "0");
		ThreadService service = startService();
		assertThrows(IllegalArgumentException.class, () -> service.getThread(job(), -1));
		Job busy = run(service);
		long begin = System.currentTimeMillis();
		assertNull(service.getThread(job(), 1500));
		// 1400 instead of 1500 leaves slack for timer granularity.
		assertTrue(System.currentTimeMillis() - begin >= 1400);

		busy.release.countDown();
		Job next = job();
		// The busy thread was just released, so it frees up well within the 3000 ms wait.
		assertNotNull(service.getThread(next, 3000));
		assertTrue(next.started.await(2, TimeUnit.SECONDS));

		next.release.countDown();
		Job last = job();
		// With no timeout, this call waits until the thread that ran next is free.
		assertNotNull(service.getThread(last));
		assertTrue(last.started.await(2, TimeUnit.SECONDS));
	}

	/**
	 * getUseCountは実行中のジョブを数え、setPoolMaxで最大数を上げると満杯のプールがもう一つ受ける.
	 * @exception Exception 例外
	 */
	@Test
	public void useCountAndRaisedPoolMax() throws Exception {
		System.setProperty("belvinor.thread.max", "1");
		System.setProperty("belvinor.thread.init", "1");
		ThreadService service = startService();
		assertEquals(0, service.getUseCount());
		run(service);
		assertEquals(1, service.getUseCount());
		assertNull(service.getAvailableThread(job()));
		// Raising the maximum from 1 to 2 lets the full pool accept exactly one more job.
		service.setPoolMax(2);
		assertEquals(2, service.getPoolMax());
		run(service);
		assertEquals(2, service.getUseCount());
	}

	/**
	 * プロパティファイル: 形式エラーの行は飛ばし、キーごとに最初の正しい行が使われ、-Dが優先される.
	 * @exception Exception 例外
	 */
	@Test
	public void propertyFileFillsWhatSystemPropertiesLeaveOut() throws Exception {
		File file = new File("target/pool-test.properties");
		// The max=x line is malformed and skipped, so max=1 is used and the later max=9 is
		// ignored, while init=2 exceeds that maximum.
		Files.write(file.toPath(), Arrays.asList("belvinor.thread.max=x", "belvinor.thread.max=1",
				"belvinor.thread.max=9", "belvinor.thread.init=2"));
		System.setProperty("belvinor.thread.property", file.toURI().toString());
		ThreadService service = startService();
		assertEquals(1, service.getPoolMax());
		// 初期スレッド数 2でも最大値 1を超えない
		run(service);
		assertNull(service.getAvailableThread(job()));

		// The file property is still set, so the restart shows the -D value 3 taking priority over
		// the file's 1.
		System.setProperty("belvinor.thread.max", "3");
		assertEquals(3, startService().getPoolMax());
	}

	/**
	 * 形式エラーの -D値はデフォルト値のままにする.
	 * @exception Exception 例外
	 */
	@Test
	public void badSystemPropertyKeepsDefault() throws Exception {
		System.setProperty("belvinor.thread.max", "many");
		// "many" does not parse, so the maximum stays at the default, which the test expects to be
		// 10.
		assertEquals(10, startService().getPoolMax());
	}
}
