// Stand-in for the cluster's Kubernetes API server, run by stubs/kubernetes: fabric8's
// kubernetes-server-mock in CRUD mode on 127.0.0.1:PORT over HTTP, holding the driver pod
// <app>-driver in NAMESPACE with the label bigdata.spot.io/cluster-id=CLUSTER_ID, and serving
// SparkApplications (sparkoperator.k8s.io/v1beta2) as a custom resource. It answers kubectl's
// discovery of the two kinds the jobs create, Service and SparkApplication.
// args: PORT APP NAMESPACE CLUSTER_ID
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class kubernetes {
    static final String VERBS = "\"verbs\":[\"create\",\"delete\",\"get\",\"list\",\"patch\",\"update\",\"watch\"]";
    /**
     * Discovery lists only pods and services under v1 and only the sparkoperator.k8s.io group
     * under /apis, unlike a real API server, which lists every built-in resource and API group it
     * serves.
     */
    static final Map<String, String> DISCOVERY = Map.of(
            "/api", "{\"kind\":\"APIVersions\",\"versions\":[\"v1\"]}",
            "/apis", "{\"kind\":\"APIGroupList\",\"apiVersion\":\"v1\",\"groups\":[{\"name\":\"sparkoperator.k8s.io\","
                    + "\"versions\":[{\"groupVersion\":\"sparkoperator.k8s.io/v1beta2\",\"version\":\"v1beta2\"}],"
                    + "\"preferredVersion\":{\"groupVersion\":\"sparkoperator.k8s.io/v1beta2\",\"version\":\"v1beta2\"}}]}",
            "/api/v1", "{\"kind\":\"APIResourceList\",\"groupVersion\":\"v1\",\"resources\":["
                    + "{\"name\":\"pods\",\"singularName\":\"pod\",\"namespaced\":true,\"kind\":\"Pod\"," + VERBS + "},"
                    + "{\"name\":\"services\",\"singularName\":\"service\",\"namespaced\":true,\"kind\":\"Service\"," + VERBS + "}]}",
            "/apis/sparkoperator.k8s.io/v1beta2", "{\"kind\":\"APIResourceList\",\"groupVersion\":\"sparkoperator.k8s.io/v1beta2\","
                    + "\"resources\":[{\"name\":\"sparkapplications\",\"singularName\":\"sparkapplication\",\"namespaced\":true,"
                    + "\"kind\":\"SparkApplication\"," + VERBS + "}]}");

    public static void main(String[] args) throws Exception {
        var sparkApplications = new CustomResourceDefinitionContext.Builder().withGroup("sparkoperator.k8s.io")
                .withVersion("v1beta2").withScope("Namespaced").withKind("SparkApplication")
                .withPlural("sparkapplications").build();
        var crud = new KubernetesCrudDispatcher(List.of(sparkApplications)) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().split("\\?")[0];
                String body = DISCOVERY.get(path);
                // OpenAPI schema requests get 404 here, while a real API server serves its OpenAPI
                // documents under this path.
                if (path.startsWith("/openapi/")) {
                    return new MockResponse().setResponseCode(404);
                }
                return body == null ? super.dispatch(request)
                        : new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        };
        var server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), crud, false);
        server.init(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        try (var client = server.createClient()) {
            client.pods().inNamespace(args[2]).resource(new PodBuilder().withNewMetadata().withName(args[1] + "-driver")
                    .addToLabels("bigdata.spot.io/cluster-id", args[3]).endMetadata().build()).create();
        }
        System.out.println("Kubernetes API on http://127.0.0.1:" + args[0]);
    }
}
