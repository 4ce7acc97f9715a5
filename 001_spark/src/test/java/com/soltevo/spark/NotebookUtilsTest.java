package com.soltevo.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.EnableKubernetesMockClient;

import org.junit.jupiter.api.Test;

@EnableKubernetesMockClient(crud = true, https = false)
class NotebookUtilsTest {
    static KubernetesClient client;

    @Test
    void clusterIdIsTheDriverPodLabelInTheGivenNamespace() {
        System.setProperty("kubernetes.master", client.getMasterUrl().toString());
        client.pods().inNamespace("team").resource(new PodBuilder().withNewMetadata().withName("etl-driver")
                .addToLabels("bigdata.spot.io/cluster-id", "osc-1").endMetadata().build()).create();

        assertEquals("osc-1", NotebookUtils.getClusterIdFabric8("etl", "team"));
        assertNull(NotebookUtils.getClusterIdFabric8("etl", "other"));
        assertNull(NotebookUtils.getClusterIdFabric8("missing", "team"));
    }
}
