/*
 * Reports storage sizes in whole mebibytes and changes file permissions. The sizes come from
 * StatFs block counts multiplied by the block size and divided by 1048576. Two methods measure the
 * filesystem holding the InstallConfig data path, and getFreeMem measures any path the caller
 * gives. changePermission runs a recursive chmod either through a superuser shell or in process,
 * depending on a flag string.
 */
package com.googlecode.jalberel.facade;

import android.os.StatFs;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for Storage API
 */

@RpcMinSdk(4)
public class DiskFacade extends RpcReceiver {
    InstallConfig installConfig;

    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(DiskFacade.class);

    public DiskFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
        installConfig = InstallConfig.getInstallConfigSingleton();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "getTotalMem")
    public long getTotalMemInternal() throws InterruptedException {
        mOnInitLock.await();

        long result;

        StatFs stat = new StatFs(installConfig.getINSTALL_PLAYER_DATA_PATH());

        // The cast to long comes before the multiply so the product cannot overflow int. For
        // example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, which becomes 7812 after
        // integer division.
        long bytesTotal = (long) stat.getBlockCount() * stat.getBlockSize();
        result = bytesTotal / 1048576;

        return result;
    }

    @Rpc(description = "getFreeMem")
    public long getFreeMem(@RpcParameter(name = "fullpath") String fullpath)
            throws InterruptedException {
        mOnInitLock.await();

        long result;

        try {
            StatFs stat = new StatFs(fullpath);

            long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();

            result = bytesAvailable / 1048576;
        } catch (Exception e) {
            Log.error("getFreeMem failed : " + e);
            // Any failure, such as a path that does not exist, yields -1, which callers must tell
            // apart from a real 0.
            result = -1;
        }

        return result;
    }

    @Rpc(description = "getBusyMem")
    public long getBusyMem() throws InterruptedException {
        mOnInitLock.await();

        long result;
        StatFs stat = new StatFs(installConfig.getINSTALL_PLAYER_DATA_PATH());

        long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();

        long megAvailable = bytesAvailable / 1048576;
        long bytesTotal = (long) stat.getBlockCount() * stat.getBlockSize();
        // Total and available are each truncated to whole MiB before the subtraction, so the
        // result can differ by one from truncating the exact difference.
        result = (bytesTotal / 1048576) - megAvailable;

        return result;
    }

    @Rpc(description = "changePermission")
    public void changePermission(@RpcParameter(name = "fullpath") String fullpath,
            @RpcParameter(name = "root_mode") String root_mode) throws InterruptedException {
        mOnInitLock.await();
        // root_mode must be non-null because equalsIgnoreCase is called on it. Only "yes", "1",
        // "on" or "root_mode", in any case, take the superuser path.
        if (root_mode.equalsIgnoreCase("yes")
                || root_mode.equalsIgnoreCase("1")
                || root_mode.equalsIgnoreCase("on")
                || root_mode.equalsIgnoreCase("root_mode")
            ) {
            // Quote the path so the shell treats it as a single argument
            String quotedPath = "'" + String.valueOf(fullpath).replace("'", "'\\''") + "'";
            // The quoting replaces each ' with '\'' so the path stays one argument: a'b becomes
            // 'a'\''b'.
            Shell.SU.run("chmod -R 0777 " + quotedPath);
        } else {
            try {
                Utils.chmodRec(new File(fullpath), 0777);
            } catch (Exception e) {
                // A failure in the in-process branch is only logged and is not reported to the
                // caller.
                Log.error("changePermission on " + fullpath + " failed : " + e);
            }
        }

    }
}
