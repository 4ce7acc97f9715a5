/*
 * Installs JupyterLab into a work directory and launches it as a child process; inside Kubernetes
 * it also watches SparkApplication resources and Services to register remote kernels. The
 * constructor starts the Py4J and R backends asynchronously and exposes their combined future.
 * installJupyter then returns the command that launchJupyter runs once. listenToSparkApplications
 * records application names in notebookAppMap, and listenToService matches each new Service name
 * against those names by prefix before installing a kernel. The Kubernetes client, namespace and
 * cluster id are created lazily and cached, and close releases the process, the watches and the
 * client.
 */
package com.soltevo.spark;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.spark.SparkContext;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JupyterUtils extends LangUtils {
    static Logger logger = LoggerFactory.getLogger(JupyterUtils.class);
    /**
     * Completes when both backend start tasks finish, and stays null when no SparkContext was
     * given.
     */
    CompletableFuture<Void> fut;
    /**
     * Set by the first successful launchJupyter call, and returned unchanged by later calls.
     */
    Process jupyterprocess;
    /**
     * When true, packages are installed with the uv binary under workDir/.local/bin instead of
     * with pip.
     */
    boolean useUV = true;
    String baseUrl = "";
    String token = "";
    String namespace;
    String clusterId;
    KubernetesClient client;
    Watch watch;
    Watch serviceWatch;
    /**
     * Keys are SparkApplication names put by the application watcher and read by the service
     * watcher on other threads, which is why it is a concurrent map; each value repeats its key.
     */
    Map<String, String> notebookAppMap = new ConcurrentHashMap<>();

    /**
     * With a null context only workDir is set, so fut stays null and useUV, baseUrl and token keep
     * their defaults. Spark home falls back to workDir's parent, so /opt/spark/work-dir gives
     * /opt/spark.
     */
    public JupyterUtils(SparkContext sc, Path workDir) {
        this.workDir = workDir;
        if (sc != null) {
            this.useUV = sc.getConf().get("spark.jupyter.useuv", "true").equals("true");
            baseUrl = sc.getConf().get("spark.jupyter.baseurl", "");
            token = sc.getConf().get("spark.jupyter.token", "");
            this.sparkDir = sc.getSparkHome().map(Path::of).getOrElse(workDir::getParent);
            // A checked failure from initPy4JServer is wrapped here, which completes fut
            // exceptionally and makes the chained install step fail as well.
            var py4jStarted = CompletableFuture.runAsync(() -> {
                try {
                    initPy4JServer(sc);
                } catch (IOException | NoSuchFieldException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
            var rBackendStarted = CompletableFuture.runAsync(this::initRBackend);
            fut = CompletableFuture.allOf(py4jStarted, rBackendStarted);
        }
    }

    public CompletableFuture<Void> getFuture() {
        return fut;
    }

    /**
     * On macOS, or when NotebookUtils reports Jupyter already installed, returns the bare command
     * jupyter lab, resolved from PATH. Otherwise installs into workDir/jupyter and returns that
     * bin/jupyter path. Any IO failure, interruption or nonzero install exit becomes a
     * RuntimeException.
     */
    public String[] installJupyter() {
        if (NotebookUtils.isMac() || NotebookUtils.isInstalled()) {
            return new String[]{"jupyter", "lab"};
        }
        var installDir = workDir.resolve("jupyter");
        Path jupyter = installDir.resolve("bin").resolve("jupyter");
        Path uv = workDir.resolve(".local").resolve("bin").resolve("uv");
        try {
            NotebookUtils.writeContextPatch();
            logger.info("Install JupyterLab");

            if (useUV) {
                NotebookUtils.installUv(workDir);
            }

            var args = getArgs(installDir);
            // uv is run as uv pip install and pip as pip install. HOME and CARGO_HOME point into
            // workDir so caches and config land there.
            if (NotebookUtils.runProcess(args, Map.of("HOME", workDir.toString(), "CARGO_HOME", workDir.resolve(".cargo").toString()), useUV ? uv.toString() : "pip", true, null).waitFor() != 0) {
                throw new IOException("JupyterLab install failed");
            }

            // Rewrites the installed provisioner CLI so that install accepts a --prefix option
            // defaulting to sys.prefix. listenToService relies on this to pass workDir/.local as
            // the prefix.
            Path cliPath = installDir.resolve("jupyter_kernel_provisioner_proxy").resolve("cli.py");
            String cli = Files.readString(cliPath);
            cli = cli.replace("sys.prefix", "prefix")
                    .replace("def install(display: str, language: str, kernel: str, url: str):",
                            "@click.option(\"--prefix\", default=sys.prefix, help=\"The Jupyter installation prefix\")\ndef install(display: str, language: str, kernel: str, url: str, prefix: str):");
            Files.writeString(cliPath, cli);
            String pathvar = System.getenv("PATH");
            // A returned Node path goes first on PATH, so jupyter lab build finds that Node before
            // any system one.
            Path nodepath = NotebookUtils.installNode(workDir);
            if (nodepath != null) {
                pathvar = nodepath + ":" + pathvar;
            }
            logger.info("Using pathvar {}", pathvar);
            // PYTHONPATH is the install dir because the packages were installed with --target
            // rather than into site-packages.
            Map<String, String> env = Map.of("PATH", pathvar, "HOME", workDir.toString(), "PYTHONPATH", installDir.toString());
            args = List.of("lab", "build", "--app-dir=" + installDir, "--dev-build=False", "--minimize=False");
            var envs = env.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(" "));
            logger.info("about to run: {} {} {}", envs, jupyter, String.join(" ", args));
            NotebookUtils.runProcess(args, env, jupyter.toString(), true, null).waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        return new String[]{jupyter.toString(), "lab"};
    }

    @NotNull
    private List<String> getArgs(Path installDir) {
        List<String> args = List.of(
                "install", "--no-cache", "--target", installDir.toString(), "--python", "/usr/bin/python3", "--break-system-packages",
                "pandas-stubs",
                "matplotlib",
                "jupyterlab", "jupyter-ai", "jupyter-kernel-provisioner-proxy"
        );
        if (useUV) {
            args = new ArrayList<String>(args) {
                {
                    add(0, "pip");
                }
            };
        }
        return args;
    }

    /**
     * Read once from the service account file mounted into pods; outside a pod the read fails with
     * a RuntimeException.
     */
    String getNamespace() {
        if (namespace == null) {
            try {
                namespace = Files.readString(Path.of("/var/run/secrets/kubernetes.io/serviceaccount/namespace")).trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return namespace;
    }

    /**
     * Cached after the first call, so later calls return that id whatever name they pass.
     */
    String getClusterId(String name) {
        if (clusterId == null) {
            clusterId = NotebookUtils.getClusterIdFabric8(name, getNamespace());
        }
        return clusterId;
    }

    /**
     * Built lazily from the default configuration on first use and shared by both watchers; close
     * releases it.
     */
    public KubernetesClient getClient() {
        if (client == null) {
            client = new KubernetesClientBuilder().build();
        }
        return client;
    }

    /**
     * Registers the watch, then blocks the calling thread in a sleep of 1,000,000,000 ms (about
     * 11.6 days) while events arrive on the client's own threads.
     */
    public void listenToService() {
        logger.info("Listening to Services");
        serviceWatch = getClient().services().inNamespace(getNamespace())
                .watch(new Watcher<Service>() {
                    @Override
                    public void eventReceived(Action action, Service resource) {
                        logger.info("Service event received: {}", action);
                        if (action == Action.ADDED) {
                            var serviceName = resource.getMetadata().getName();
                            // Matching is by prefix, so an application etl matches a Service named
                            // etl-ui-svc. ConcurrentHashMap key order is unspecified, so if two
                            // names prefix the same Service, either may be chosen.
                            logger.info("Service created: {}", serviceName);
                            // To know when to install the kernel, we need to know which
                            // jupyter app corresponds to this service
                            notebookAppMap.keySet().stream()
                                    .filter(serviceName::startsWith)
                                    .findFirst().ifPresent(name -> {
                                        logger.info("Installing remote kernel for {}", name);
                                        var clusterId = getClusterId(name);
                                        var installDir = workDir.resolve("jupyter");
                                        Path provisionPath = installDir.resolve("bin").resolve("jupyter-kernel-provisioner-proxy");
                                        Map<String, String> envMap = new HashMap<>();
                                        if (pythonPath != null) {
                                            envMap.put("PYTHONPATH", installDir + ":" + pythonPath);
                                        } else {
                                            envMap.put("PYTHONPATH", installDir.toString());
                                        }
                                        try {
                                            String url = "http://" + serviceName + "." + namespace + ".svc.cluster.local:8888/api/ocean/spark/cluster/" + clusterId + "/app/" + name + "/notebook";
                                            // Installs a kernel spec named after the application
                                            // under workDir/.local, using the --prefix option
                                            // patched into cli.py. The process is started but not
                                            // awaited.
                                            NotebookUtils.runProcess(List.of("install", "--prefix", workDir.resolve(".local").toString(), "--display", name, "--url", url), envMap, provisionPath.toString(), true, null);
                                        } catch (IOException | InterruptedException ex) {
                                            logger.error("Failed to install remote kernel", ex);
                                        }

                                    });
                        } else if (action == Action.DELETED) {
                            logger.info("Service deleted: {}", resource.getMetadata().getName());
                        }
                    }

                    @Override
                    public void onClose(WatcherException cause) {
                        logger.info("Service watcher closed due to: {}", String.valueOf(cause));
                    }
                });

        try {
            // The same long sleep as in listenToService keeps this pool task, and the method, from
            // returning.
            Thread.sleep(1000000000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void listenToSparkApplications() {
        logger.info("Listening to SparkApplications");

        // Targets the Spark operator's namespaced SparkApplication custom resources in API version
        // v1beta2.
        CustomResourceDefinitionContext crdContext = new CustomResourceDefinitionContext.Builder()
                .withGroup("sparkoperator.k8s.io")
                .withVersion("v1beta2")
                .withScope("Namespaced")
                .withPlural("sparkapplications")
                .build();

        Watcher<GenericKubernetesResource> watcher = new Watcher<>() {
            @Override
            public void eventReceived(Action action, GenericKubernetesResource resource) {
                logger.info("Event received: {}", action);
                if (action == Action.ADDED) {
                    var name = resource.getMetadata().getName();
                    logger.info("SparkApplication created: {}", name);
                    // Only names are recorded. DELETED events just log, so the name stays in the
                    // map and can still match later Services.
                    notebookAppMap.put(name, name);
                } else if (action == Action.DELETED) {
                    logger.info("SparkApplication deleted: {}", resource.getMetadata().getName());
                }
            }

            @Override
            public void onClose(WatcherException cause) {
                logger.info("Watcher closed due to: {}", String.valueOf(cause));
            }
        };
        watch = getClient().genericKubernetesResources(crdContext)
                .inNamespace(getNamespace()).watch(watcher);

        try {
            Thread.sleep(1000000000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts Jupyter only once and returns the cached process on later calls. installed is the
     * two-element command from installJupyter.
     */
    public Process launchJupyter(String[] installed) {
        if (jupyterprocess == null) {
            try {
                String jupyter = installed[0];
                String subcommand = installed[1];
                var jupyterServerPort = System.getenv("JUPYTER_SERVER_PORT");
                logger.info("starting");
                int port = 8888;
                try {
                    // An unset variable also ends here, because parseInt(null) throws
                    // NumberFormatException and port stays 8888; JUPYTER_SERVER_PORT=9000 gives
                    // 9000.
                    port = Integer.parseInt(jupyterServerPort);
                } catch (NumberFormatException e) {
                    logger.info("No default code server port: {}", jupyterServerPort, e);
                }

                var appName = NotebookUtils.getAppName();
                var installDir = workDir.resolve("jupyter");
                // SPARK_HOME is fixed to /opt/spark here, independent of sparkDir. PYTHONPATH puts
                // the install dir before any inherited pythonPath.
                var envMap = new HashMap<>(Map.of("HOME", workDir.toString(), "SPARK_HOME", "/opt/spark"));
                if (pythonPath != null) {
                    envMap.put("PYTHONPATH", installDir + ":" + pythonPath);
                } else {
                    envMap.put("PYTHONPATH", installDir.toString());
                }

                // Off macOS this reads the pod namespace, so launching there needs the service
                // account file.
                var clusterId = NotebookUtils.isMac() ? null : getClusterId(appName);
                logger.info("Starting JupyterLab on port {}", port);
                // port_retries=0 makes the server fail instead of moving to another port when the
                // chosen one is busy.
                var args = new ArrayList<>(List.of(subcommand,
                        "--ip=0.0.0.0",
                        "--LabApp.extension_manager=pypi",
                        "--ServerApp.allow_origin=*",
                        "--ServerApp.port_retries=0",
                        "--IdentityProvider.token='" + token + "'"
                        , "--notebook-dir=" + workDir));
                args.add("--port=" + port);
                if (!NotebookUtils.isMac()) {
                    args.add("--no-browser");
                    if (!NotebookUtils.isInstalled) {
                        args.add("--app-dir=" + installDir);
                    }
                    // A cluster id takes precedence over spark.jupyter.baseurl: id c1 and app etl
                    // give the base URL /api/ocean/spark/cluster/c1/app/etl/notebook. On macOS
                    // neither a base URL nor --no-browser is added.
                    if (clusterId != null) {
                        args.add("--ServerApp.base_url=/api/ocean/spark/cluster/" + clusterId + "/app/" + appName + "/notebook");
                    } else if (!baseUrl.isEmpty()) {
                        args.add("--ServerApp.base_url=" + baseUrl);
                    }
                }

                // Passes the inherited backend secrets and ports. Both callers chain launch after
                // getFuture completes, so the backend start tasks have finished by then.
                jupyterprocess = NotebookUtils.runProcess(args, envMap, jupyter, true, null,
                        secret, pyport, rbackendSecret, rbackendPort);
            } catch (InterruptedException | IOException e) {
                logger.error("Failed to launch Jupyter", e);
                throw new RuntimeException(e);
            }
        }
        return jupyterprocess;
    }

    @Override
    public void close() {
        try {
            if (jupyterprocess != null) {
                jupyterprocess.destroy();
            }
        } catch (Exception exception) {
            logger.error("Failed to stop Jupyter", exception);
        } finally {
            super.close();
            if (watch != null) {
                watch.close();
            }
            if (serviceWatch != null) {
                serviceWatch.close();
            }
            if (client != null) {
                client.close();
            }
        }
    }
}
