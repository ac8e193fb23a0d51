/*
 * Maven goal, bound to the install phase, that assembles a release folder inside the build
 * directory. execute first checks the injected project and its properties, resolves the war name,
 * and requires the build directory to exist. It then calls generatePublishDirectory, which names
 * the folder from the war name, version, build number and an optional suffix taken from
 * projectName. Into that folder it copies doc, the war and its .war.MD5 under release, sql, a
 * filtered source copy under src, and upgrade.txt. An IOException from that step is turned into a
 * MojoExecutionException.
 */
package com.ralvalor.mojo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * 实现Jenkins 构建的war 生成标准目录
 *
 */
@Mojo(name = "install", defaultPhase = LifecyclePhase.INSTALL)
public class JenkinsInstall extends AbstractMojo {


    /**
     * 此次构建的项目版本，从pom中获取
     */
    @Parameter(defaultValue = "${project.version}")
    private String projectVersion;

    /**
     * 此次成功构建的项目版本号
     */
    @Parameter(property = "buildNumber", defaultValue = "${env.BUILD_NUMBER}")
    private String buildNumber;

    /**
     * 此次构建的war 包名称，从pom中获取
     */
    @Parameter(property = "warName")
    private String warName;

    /**
     * Jenkins 添加工程项目，需要添加的描述信息
     */
    @Parameter(property = "projectName")
    private String projectName;

    /**
     * 输出全局目录配置${project.build.directory}
     */
    @Parameter(defaultValue = "${project.build.directory}")
    private File targetDirectory;

    /**
     * 当前的mavenProject,将所有的项目信息静态包装
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    protected MavenProject project;


    @Override
    public void execute() throws MojoExecutionException {
        System.out.println("projectVersion:" + projectVersion + ", buildNumber:" + buildNumber );
        //判断mavenProject是否存在
        if (project == null) {
        	System.out.println("didn't get the mavenProject");
            throw new MojoExecutionException("didn't get the mavenProject");
        }
        //判断Project中为声明的properties 是否存在,和是否为空
        Properties properties = project.getProperties();
        if (properties == null) {
        	System.out.println("didn't get the project properties");
            throw new MojoExecutionException("didn't get the project properties");
        }
        // A warName given as a parameter wins, and the war.name project property is read only when
        // it is blank.
        if (StringUtils.isBlank(warName)) {
            warName = properties.getProperty("war.name");
        }

        System.out.println("warName : " + warName);
        //判断必须的数据是否为空
        if (StringUtils.isBlank(warName)) {
        	System.out.println("didn't get the warName");
            throw new MojoExecutionException("didn't get the warName");
        }

        System.out.println("projectName : " + projectName);
        // The directory must exist because the war is read from it and its parent is used as the
        // workspace.
        if (targetDirectory == null || !targetDirectory.exists() || !targetDirectory.isDirectory()) {
        	System.out.println("${project.build.directory} 不存在，或不是有效的目录文件");
            throw new MojoExecutionException("${project.build.directory} 不存在，或不是有效的目录文件");
        }
        try {
            generatePublishDirectory();
        } catch (IOException e) {
            e.printStackTrace();
            throw new MojoExecutionException("生成产品库目录文件失败");
        }
    }

    /**
     * 生成产品库目录文件
     */
    private void generatePublishDirectory () throws IOException {

        // The parent of the build directory is the workspace whose doc, sql and sources get
        // copied.
        File workspaceDirectory = targetDirectory.getParentFile();
        //判断是否存在doc目录
        File docDirectory = new File(workspaceDirectory.getAbsoluteFile() + File.separator + "doc");
        //判断是否存在sql目录
        File sqlDirectory = new File(workspaceDirectory.getAbsoluteFile() + File.separator + "sql");

        String versionName = null;
        if (StringUtils.isNotBlank(projectName)) {
        	// The last dash-separated part becomes the suffix: "shop-web-2.1" gives "2.1", while
        	// "shop" has no dash and gives none.
        	String[] projectNameArray = projectName.split("-");
        	if (projectNameArray.length > 1) {
        		versionName = projectNameArray[projectNameArray.length-1];
        	}
        }
        //发布主目录
        String mainDirectoryPath = null;
        //根据版本信息命名主目录
        if (StringUtils.isBlank(versionName)) {
            // With warName "shop", version "1.0" and build number "42", this gives
            // shop_v1.0_42_beta, or shop_v1.0_42_2.1_beta when the suffix is "2.1".
            mainDirectoryPath = targetDirectory.getAbsolutePath() + File.separator + warName + "_v" + projectVersion + "_" + buildNumber
    				+ "_beta";
        } else {
        	mainDirectoryPath = targetDirectory.getAbsolutePath() + File.separator + warName + "_v" + projectVersion + "_" + buildNumber
    				+ "_" + versionName + "_beta";
        }
        System.out.println("mainDirectoryPath:" + mainDirectoryPath);

        File mainDirectory = new File(mainDirectoryPath);
        //不存在主目录,创建文件目录
        if (mainDirectory.exists()) {

            // Emptying a folder left by an earlier run with the same name keeps stale files out of
            // the release.
            FileUtils.cleanDirectory(mainDirectory);
        } else {
            // mkdir creates only the last level, which works because targetDirectory was checked
            // to exist.
            mainDirectory.mkdir();
        }
        //复制doc 文件目录到主目录
        if (docDirectory.exists()) {
            FileUtils.copyDirectoryToDirectory(docDirectory, mainDirectory);
        }
        System.out.println("生成完doc目录");
        //创建release 文件目录
        File releaseDirectory = new File(mainDirectory.getAbsoluteFile() + File.separator + "release");
        releaseDirectory.mkdir();
        //将编译的war 和 war.MD5 生成到release 文件夹中
        FileUtils.copyFileToDirectory(new File(targetDirectory.getAbsoluteFile() + File.separator + warName + ".war"), releaseDirectory);
        FileUtils.copyFileToDirectory(new File(targetDirectory.getAbsoluteFile() + File.separator + warName + ".war.MD5"), releaseDirectory);
        System.out.println("生成完release目录");
        //复制sql 到发布目录中
        if (sqlDirectory.exists()) {
            FileUtils.copyDirectoryToDirectory(sqlDirectory, mainDirectory);
        }
        System.out.println("生成完sql目录");
        //复制源代码到src目录下
        if (StringUtils.isBlank(projectName)) {
            // This fallback runs after the folder name is built, so it only changes the src
            // subfolder name.
            projectName = warName;
        }
        File srcDirectory = new File(mainDirectoryPath + File.separator + "src" + File.separator + projectName);
        srcDirectory.mkdir();
        // Rejecting "target" also stops the build directory, which holds this release folder, from
        // being copied into itself. The overridden accept drops FileFileFilter's files-only check,
        // so other directories are still copied.
        FileUtils.copyDirectory(workspaceDirectory, srcDirectory, new FileFileFilter() {
            public boolean accept(File file) {
                if ("target".equals(file.getName()) || file.getName().endsWith(".iml") || file.isHidden()) {
                    return false;
                }
                return true;
            }
        });
        System.out.println("生成完src目录");
        //复制升级说明，如果存在的话
        if (docDirectory.exists()) {
            // upgrade.txt also arrives inside the copied doc folder, and this puts a second copy
            // at the top of the release folder.
            File upgradeTxtFile = new File(docDirectory.getAbsoluteFile() + File.separator + "upgrade.txt");
            if (upgradeTxtFile.exists()) {
                FileUtils.copyFileToDirectory(upgradeTxtFile, mainDirectory);
            }
        }
        System.out.println("生成完升级说明文件");
    }

}
