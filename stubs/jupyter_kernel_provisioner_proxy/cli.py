# Stand-in for the CLI of the jupyter-kernel-provisioner-proxy package, laid out by stubs/uv: `install`
# writes a kernelspec whose kernel runs on a remote notebook server at --url. The signature of install
# and its sys.prefix are the ones that JupyterUtils.installJupyter patches to take --prefix.
import json
import os
import sys

import click


@click.group()
def cli():
    pass


@cli.command()
@click.option("--display", required=True, help="The kernel's display name")
@click.option("--language", default="python", help="The kernel's language")
@click.option("--kernel", default="python3", help="The remote kernel's name")
@click.option("--url", required=True, help="The remote notebook server")
def install(display: str, language: str, kernel: str, url: str):
    kernel_dir = os.path.join(sys.prefix, "share", "jupyter", "kernels", display)
    os.makedirs(kernel_dir, exist_ok=True)
    spec = {"argv": [], "display_name": display, "language": language,
            "metadata": {"kernel_provisioner": {"provisioner_name": "proxy-provisioner",
                                                "config": {"url": url, "kernel": kernel}}}}
    with open(os.path.join(kernel_dir, "kernel.json"), "w") as f:
        json.dump(spec, f, indent=1)
    click.echo("Installed kernelspec %s in %s" % (display, kernel_dir))
