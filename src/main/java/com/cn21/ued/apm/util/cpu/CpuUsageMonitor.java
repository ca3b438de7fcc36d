package com.cn21.ued.apm.util.cpu;

import android.content.Context;

import com.cn21.ued.apm.util.CommonUtil;
import com.cn21.ued.apm.util.log.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

/**
 * This class is used for getting the Usage of the CPU which is used by the application
 * and the overall CPU usage of the system
 */
public class CpuUsageMonitor {
    // PID of the monitored process
    private int pid;

    // times of utime and  stime at the User mode, time of idle, total time in last sampling
    private long lastProcessTime;
    private long lastIdleTime;
    private long lastTotalTime;
    // times of utime and  stime at the User mode, time of idle, total time in this sampling
    private long processTime;
    private long idleTime;
    private long totalTime;

    // Percentage of the total CPU time used by the current process since the last sampling
    private double processCpuRate = -1;
    // Percentage of non-idle CPU time of the whole system since the last sampling
    private double systemCpuRate = -1;

    public CpuUsageMonitor(Context context, int pid) {
        this.pid = pid;
    }

    /**
     * read times of utime and stime in process Stat, and idle and total times in /proc/stat
     */
    private void readProcessTimes() {
        String processStatPath = "/proc/" + Integer.toString(this.pid) + "/stat";
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(processStatPath, "r");
            StringBuffer processStatBuf = new StringBuffer();
            processStatBuf.setLength(0);
            String line;
            // read all file content once
            while ((line = reader.readLine()) != null) {
                processStatBuf.append(line + "\n");
            }
            String[] processStats = processStatBuf.toString().split(" ");
            // Fields 13 and 14 of /proc/<pid>/stat (counting from 0) are the process utime and
            // stime in clock ticks. Their sum is the CPU time this process has used so far.
            processTime = Long.parseLong(processStats[13]) + Long.parseLong(processStats[14]);
        } catch (FileNotFoundException e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } catch (IOException e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } catch (Throwable e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
            }
        }

        // read stat content
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            // Only the first line is read, the aggregate "cpu" line. Splitting on whitespace
            // puts the "cpu" label at index 0, so the counters start at index 1.
            String[] systemStats = reader.readLine().split("\\s+");

            idleTime = Long.parseLong(systemStats[4]);
            // Total is the sum of counters 1 to 7, with idle at index 4. Other CPU counters
            // are left out of the total.
            totalTime = Long.parseLong(systemStats[1]) + Long.parseLong(systemStats[2])
                    + Long.parseLong(systemStats[3]) + Long.parseLong(systemStats[4])
                    + Long.parseLong(systemStats[6]) + Long.parseLong(systemStats[5])
                    + Long.parseLong(systemStats[7]);
        } catch (FileNotFoundException e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } catch (IOException e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } catch (Throwable e) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.log("uxSDK", CommonUtil.getStackTraceString(e));
            }
        }
    }

    /**
     * Refresh the information of CPU.
     * will catch the useful messages and refresh the value of percentage.
     */
    public void refresh() {
        try {
            readProcessTimes();
            // On the first call the last* baselines are 0, so this first rate covers the time
            // since boot. For example, a process delta of 50 over a total delta of 1000 gives 5.0.
            double JiffyProcessTime = processTime - lastProcessTime;
            double JiffyProcessTimeAD = totalTime - lastTotalTime;
            double processRate = JiffyProcessTime / JiffyProcessTimeAD * 100;

            // Non-idle delta. For example, a total delta of 1000 with an idle delta of 700 gives
            // 30.0.
            double JiffyTime = (totalTime - idleTime) - (lastTotalTime - lastIdleTime);
            double JiffyTimeAD = totalTime - lastTotalTime;
            double systemRate = JiffyTime / JiffyTimeAD * 100;

            // only keep finite rates and advance the sampling baseline then
            if (!Double.isInfinite(processRate) && !Double.isNaN(processRate) &&
                    !Double.isInfinite(systemRate) && !Double.isNaN(systemRate)) {
                // Rounded half-up to two decimals, so 33.3333 becomes 33.33. When the total did
                // not change, the division gives NaN or Infinity, and both the earlier rates and
                // the baseline are kept.
                BigDecimal b1 = new BigDecimal(processRate);
                processCpuRate = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                BigDecimal b2 = new BigDecimal(systemRate);
                systemCpuRate = b2.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                lastTotalTime = totalTime;
                lastProcessTime = processTime;
                lastIdleTime = idleTime;
            }
        } catch (AssertionError err) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(err));
        } catch (NumberFormatException err) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(err));
        } catch (Throwable err) {
            Logger.log("uxSDK", CommonUtil.getStackTraceString(err));
        }
    }

    /**
     * 获得 当前进程使用CPU的百分比
     */
    public double getProcessCpuRate() {
        // Stays -1 until a refresh produces a finite rate.
        return processCpuRate;
    }

    /**
     * 获得 CPU的整体使用率
     */
    public double getSystemCpuRate() {
        return systemCpuRate;
    }
}
